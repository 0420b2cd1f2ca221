/*
 * Reverses import receipt initializations. For each init record it resets the status to saved and
 * looks up the lc_receipt with the same credit number. When one exists, it deletes that receipt's
 * downstream bills found through the bill-flow tracker and keeps its id. It then deletes all the
 * matched receipts in one call and persists the init records.
 */
package kd.tmc.lc.business.opservice.init;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 进口收货单初始化销毁服务
 */
public class ReceiptBillCancelInitService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		List<String> selectorFields = super.getSelector();
		// The credit number must be loaded, because each receipt is found by it.
		selectorFields.add("creditno");
		return selectorFields;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		List<Long> bizIdList = new ArrayList<>(dataEntities.length);
		// 1. 查询关联收货单，如果存在则关联数据也要删除
		for (DynamicObject receiptBillInit : dataEntities) {
			receiptBillInit.set("billstatus", BillStatusEnum.SAVE.getValue());
			QFilter noqFilter = new QFilter("creditno", "=", receiptBillInit.getString("creditno"));
			// Only the id is queried, because the receipt is used just to collect its id and find
			// its downstream bills.
			DynamicObject receiptBill = QueryServiceHelper.queryOne("lc_receipt", "id", noqFilter.toArray());
			if (EmptyUtil.isEmpty(receiptBill)) {
				continue;
			}
			bizIdList.add(receiptBill.getLong("id"));
			
			// 根据下游数据查询出对应数据id
			Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("lc_receipt", new Long[] { receiptBill.getLong("id") });
			// One delete runs per downstream entity type, using that type's set of ids.
			for (Map.Entry<String, HashSet<Long>> targetEntry : targetBills.entrySet()) {
				QFilter qFilter = new QFilter("id", "in", targetEntry.getValue());
				DeleteServiceHelper.delete(targetEntry.getKey(), qFilter.toArray());
			}
		}
		// 2. 删除收货单数据
		QFilter qFilter = new QFilter("id", "in", bizIdList);
		// Receipts are deleted after their downstream bills, and the init records are updated
		// last.
		DeleteServiceHelper.delete("lc_receipt", qFilter.toArray());
		// 3. 更新收货单初始化数据状态
		SaveServiceHelper.update(dataEntities);

	}
}
