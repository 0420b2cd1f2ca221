/*
 * Registers arrived bank results as letters of credit. Each online result is reloaded and pushed
 * to a letter-of-credit bill. If no existing credit matches, the pushed bill gets a coded number
 * and is kept as a new credit. Otherwise the stored credit takes the pushed bill's business date
 * and is marked as bank-sourced. In both cases the result records the credit number and is flagged
 * registered. Results, new credits and changed credits are then written in three batches after the
 * loop, and each batch is skipped when empty.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.DataSourceEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 *   到单登记操作服务
 */
public class LetterCreditRegisterService extends AbstractTmcBizOppService {

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		List<DynamicObject> billList = new ArrayList<>(dataEntities.length);
		List<DynamicObject> lcBillList = new ArrayList<>(dataEntities.length);
		List<DynamicObject> lcUpdateList = new ArrayList<>(dataEntities.length);

		Object[] idArr = Arrays.stream(dataEntities).map(r -> r.getPkValue()).toArray();
		// Entities are reloaded as lc_onlineresult whatever their own type is, so the operation
		// expects ids of online results.
		DynamicObject[] onlineResults = TmcDataServiceHelper.load(idArr, MetadataServiceHelper.getDataEntityType("lc_onlineresult"));
		for (DynamicObject onlineResult : onlineResults) {
			DynamicObject[] targetLcBills = TmcBotpHelper.push(onlineResult, "lc_lettercredit");
			// Only the first pushed bill is used, so the push is expected to yield at least one.
			DynamicObject newLcBill = targetLcBills[0];
			List<Object> lcIds = OnlineServiceHelper.getLetterCreditIds(onlineResult);
			if (EmptyUtil.isEmpty(lcIds)) {
				// 无对应信用证时 生成新的信用证
				String billNo = CodeRuleServiceHelper.getNumber("lc_lettercredit", newLcBill, newLcBill.getDynamicObject("org").getString("id"));
				newLcBill.set("billno", billNo);
				onlineResult.set("lcbillno", billNo);
				lcBillList.add(newLcBill);
			} else {
				// 更新信用证编辑的字段
				DynamicObject dbLetterCredit = TmcDataServiceHelper.loadSingle("lc_lettercredit", "bizdate,billno,datasources", new QFilter[]{new QFilter("id", "in", lcIds)});
				dbLetterCredit.set("bizdate", newLcBill.getDate("bizdate"));
				dbLetterCredit.set("datasources", DataSourceEnum.BANK.getValue());
				onlineResult.set("lcbillno", dbLetterCredit.getString("billno"));
				lcUpdateList.add(dbLetterCredit);
			}
			onlineResult.set("isregister", Boolean.TRUE);
			billList.add(onlineResult);
		}
		if (EmptyUtil.isNoEmpty(billList)) {
			// Results are updated because they already exist. New credits go through save, while
			// changed credits go through update.
			SaveServiceHelper.update(billList.toArray(new DynamicObject[0]));
		}
		if (EmptyUtil.isNoEmpty(lcBillList)) {
			SaveServiceHelper.save(lcBillList.toArray(new DynamicObject[0]));
		}
		if (EmptyUtil.isNoEmpty(lcUpdateList)) {
			SaveServiceHelper.update(lcUpdateList.toArray(new DynamicObject[0]));
		}
	}
}
