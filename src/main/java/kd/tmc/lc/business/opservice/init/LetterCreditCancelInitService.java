/*
 * Reverses letter-of-credit initializations. For each init record it resets the status to saved
 * and looks up the letter of credit with the same credit number. When one exists, it deletes that
 * letter's downstream bills and cancels its credit-limit use. The matched ids and objects
 * collected in the loop then drive the batch steps: deleting the letters, saving the init records,
 * releasing guarantee use and cancelling surety links. Init records with no matching letter only
 * get their status reset.
 */
package kd.tmc.lc.business.opservice.init;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 信用证初始化销毁服务
 */
public class LetterCreditCancelInitService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		List<String> selectorFields = super.getSelector();
		// The credit number must be loaded, because the loop finds each letter of credit by it.
		selectorFields.add("creditno");
		return selectorFields;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {

		List<Long> bizIdList = new ArrayList<>(dataEntities.length);
		List<DynamicObject> letterCreditList = new ArrayList<>(dataEntities.length);

		// 1. 查询关联信用证，如果存在则关联数据也要删除
		for (DynamicObject letterCreditInit : dataEntities) {
			// The status is changed in memory only and is persisted by the update that runs after
			// the letters are deleted.
			letterCreditInit.set("billstatus", BillStatusEnum.SAVE.getValue());
			QFilter noqFilter = new QFilter("creditno", "=", letterCreditInit.getString("creditno"));
			// The creditlimit field is selected here so that the credit-limit check below can read
			// it from the loaded letter.
			DynamicObject letterCredit = TmcDataServiceHelper.loadSingle("lc_lettercredit", "id,billno,creditlimit", noqFilter.toArray());
			if (EmptyUtil.isEmpty(letterCredit)) {
				continue;
			}
			bizIdList.add(letterCredit.getLong("id"));
			letterCreditList.add(letterCredit);
			
			// 根据下游数据查询出对应数据id
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("lc_lettercredit", new Long[] { letterCredit.getLong("id") });
			// Each map key is a target entity name and its value holds that entity's ids, so one
			// delete runs per downstream bill type.
			for (Map.Entry<String, HashSet<Long>> targetEntry : targetBills.entrySet()) {
				QFilter qFilter = new QFilter("id", "in", targetEntry.getValue());
				DeleteServiceHelper.delete(targetEntry.getKey(), qFilter.toArray());
			}
			
			// 台账服务占用取消
			DynamicObject creditLimit = letterCredit.getDynamicObject("creditlimit");
			// Credit use is cancelled only when the letter of credit has a linked credit limit.
			if (EmptyUtil.isNoEmpty(creditLimit)) {
				// 取消授信占用
				CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
			}
		}
		// 2. 删除信用证数据
		QFilter qFilter = new QFilter("id", "in", bizIdList);
		// The ids gathered in the loop are deleted in one call, after their downstream bills are
		// already gone.
		DeleteServiceHelper.delete("lc_lettercredit", qFilter.toArray());

		// 3. 更新信用证初始化数据状态
		SaveServiceHelper.update(dataEntities);

		// 4. 保函占用释放
		GuaranteeUseHelper.cancelGuaranteeUse(bizIdList);
		
		// 5. 担保台账使用关联关系
		DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "cancelLink",
				new Object[] { letterCreditList.toArray(new DynamicObject[0]) });
	}
}
