/*
 * Turns initialization receipt bills into live letter-of-credit receipt bills and their present
 * (arrival) bills. process marks each init bill audited, copies its matching fields into a new
 * lc_receipt bill, numbers it, and fills totalarramount and notarramount from the init bill's
 * present entries. It then updates the init bills, saves the receipts and indexes them by
 * creditno. savePresentBillList pushes each receipt once per present entry to lc_present, fills
 * each pushed bill from that entry, links it to the receipt and saves all present bills in one
 * batch. The receipts are saved before any push happens.
 */
package kd.tmc.lc.business.opservice.init;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.PresentStatusEnum;

public class ReceiptBillFinishInitService extends AbstractTmcBizOppService{

	/**
	 * Extends the base field list with every init-bill field the copy and present-bill steps read,
	 * including the presententry columns.
	 */
	@Override
	public List<String> getSelector() {

		List<String> sic = super.getSelector();

		sic.add("creditno");
		sic.add("creditstatus");
		sic.add("amount");
		sic.add("amountscaleupper");
		// 基础信息
		sic.add("bizcontactor");
		sic.add("bizcontactinfo");
		sic.add("applyaddress");
		sic.add("benefitertype");
		sic.add("benefiter");
		sic.add("benefiterother");
		sic.add("benefitcountry");
		sic.add("benefitaddress");
		sic.add("bankaddress");
		sic.add("reimbursingbank");
		sic.add("confirmingbank");
		sic.add("negotiatingbank");
		sic.add("validdate");
		sic.add("dealbillterm");
		sic.add("dealbilltermstart");
		sic.add("validaddress");
		sic.add("dealbilltermend");
		sic.add("lastdate");
		// 货物信息
		sic.add("cargocountry");
		sic.add("lowstr");
		sic.add("upperstr");
		// 运货路线
		sic.add("transportway");
		sic.add("startplace");
		sic.add("destination");
		sic.add("unloadplace");
		// 其他
		sic.add("isbatch");
		sic.add("istransfer");
		sic.add("remark");
		sic.add("creator");
		sic.add("createtime");
		sic.add("modifier");
		sic.add("modifytime");

		sic.add("noticebank");
		sic.add("basenoticebank");

		sic.add("iscancel");
		
		sic.add("ismakeover");
		sic.add("isnegotiating");
		
		// Selects the presententry collection itself; the p_ columns below are the per-entry
		// values copied onto each present bill.
		sic.add("presententry");
		//分录
		sic.add("presententry.p_presentno");
		sic.add("presententry.p_presentdate");
		sic.add("presententry.p_presentamount");
		sic.add("presententry.p_arrivalway");
		sic.add("presententry.p_endacceptdate");
		sic.add("presententry.p_endpaydate");
		sic.add("presententry.p_doneamount");
		
		return sic;
	}

	/**
	 * Builds one receipt per init bill in memory, persists both sides, then creates present bills
	 * from the saved receipts.
	 */
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		List<DynamicObject> receiptBillList = new ArrayList<DynamicObject>(dataEntities.length);
		for (DynamicObject receiptBillInit : dataEntities) {
			// These changes to the init bill are written by the update after the loop, not here.
			receiptBillInit.set("billstatus", BillStatusEnum.AUDIT.getValue());
			receiptBillInit.set("modifier", RequestContext.get().getCurrUserId());
			receiptBillInit.set("modifytime", new Date());
			DynamicObject receiptBill = TmcDataServiceHelper.newDynamicObject("lc_receipt");
			// The copy runs first so that the billstatus, applydate and isinit values set below
			// override whatever was copied.
			copyProperties(receiptBillInit, receiptBill);
			receiptBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
			receiptBill.set("applydate", new Date());
			receiptBill.set("isinit", Boolean.TRUE);
			// 生成单据编号
			String billNo = CodeRuleServiceHelper.getNumber("lc_receipt", receiptBill, 
					receiptBill.getDynamicObject("org").getPkValue()+"");
			receiptBill.set("billno", billNo);
			DynamicObjectCollection receiptEntryList = receiptBillInit.getDynamicObjectCollection("presententry");
			// Sums p_presentamount over all entries; with no entries the total stays zero. Each
			// entry needs a non-null p_presentamount, because add is called on every value.
			BigDecimal presentAmountSum = Constants.ZERO;			
			if(EmptyUtil.isNoEmpty(receiptEntryList)) {
				for(DynamicObject receiptEntry : receiptEntryList) {
					presentAmountSum = presentAmountSum.add(receiptEntry.getBigDecimal("p_presentamount"));
				}
			}
			receiptBill.set("totalarramount", presentAmountSum);
			BigDecimal amount = receiptBill.getBigDecimal("amount");
			BigDecimal amountUpper = receiptBill.getBigDecimal("amountscaleupper");
			// The upper scale is a percent, divided to 4 places, rounding half up.
			// For example, amount 1000 with upper 10 gives 1000 × 1.1000 = 1100, and with 300
			// presented notarramount is 800. Amount and upper must both be set.
			BigDecimal actualAmount = amount.multiply((BigDecimal.ONE.add(amountUpper.divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP))));
			receiptBill.set("notarramount", actualAmount.subtract(presentAmountSum));
			receiptBillList.add(receiptBill);
		}
		// 先更新初始化单据，再保存回单
		SaveServiceHelper.update(dataEntities);
		SaveServiceHelper.save(receiptBillList.toArray(new DynamicObject[0]));
		
		// Keyed by creditno. If two init bills in a batch share a credit number, the later receipt
		// wins, and both init bills' entries are then pushed from that one receipt.
		Map<String, DynamicObject> receiptBillMap = new HashMap<String, DynamicObject>(dataEntities.length);
		for(DynamicObject receiptBill : receiptBillList) {
			receiptBillMap.put(receiptBill.getString("creditno"), receiptBill);
		}

		// 创建到单
		savePresentBillList(dataEntities, receiptBillMap);

	}

	
	/**
	 * Creates present bills for every init bill that has entries and a receipt found by its
	 * creditno. The receipts must already be saved, because they are the source of each push.
	 */
	private void savePresentBillList(DynamicObject[] dataEntities, Map<String, DynamicObject> receiptBillMap) {
		List<DynamicObject> presentBillList = new ArrayList<>(dataEntities.length);
		// 按分录下推创建到单
		for(DynamicObject receiptBillInit : dataEntities) {
			DynamicObjectCollection receiptEntryList = receiptBillInit.getDynamicObjectCollection("presententry");
			if(EmptyUtil.isEmpty(receiptEntryList)) continue;
			DynamicObject receiptBill = receiptBillMap.get(receiptBillInit.getString("creditno"));
			if(EmptyUtil.isEmpty(receiptBill)) continue;
			for(DynamicObject receiptEntry : receiptEntryList) {
				// Pushes once per entry. If a push returns several bills, each of them gets the
				// same entry's values, so one entry can yield more than one present bill.
				DynamicObject[] presentBills = TmcBotpHelper.push(receiptBill, "lc_present");
				if(EmptyUtil.isEmpty(presentBills)) continue;
				for(DynamicObject presentBill : presentBills) {
					
					// 生成单据编号
					String billNo = CodeRuleServiceHelper.getNumber("lc_present", presentBill, 
							presentBill.getDynamicObject("org").getPkValue()+"");
					presentBill.set("billno", billNo);
					presentBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
					
					presentBill.set("arrivalno", receiptEntry.get("p_presentno"));
					presentBill.set("arrivaldate", receiptEntry.get("p_presentdate"));
					BigDecimal presentAmt = receiptEntry.getBigDecimal("p_presentamount");
					presentBill.set("arrivalamount", presentAmt);
					presentBill.set("arrivalway", receiptEntry.get("p_arrivalway"));
					presentBill.set("endacceptdate", receiptEntry.get("p_endacceptdate"));
					presentBill.set("endpaydate", receiptEntry.get("p_endpaydate"));
					BigDecimal doneAmt = receiptEntry.getBigDecimal("p_doneamount");
					presentBill.set("doneamount", doneAmt);
					presentBill.set("todoamount", presentAmt.subtract(doneAmt));
					presentBill.set("isinit", Boolean.TRUE);
					if(presentAmt.compareTo(doneAmt) == 0) {
						// 已执行结束
						presentBill.set("arrivalstatus", PresentStatusEnum.PRESENT_RECIECT.getValue());
					}else if(presentAmt.compareTo(doneAmt) > 0) {
						// 已电子确认
						presentBill.set("arrivalstatus", PresentStatusEnum.PRESENT_CONFIRM.getValue());
					}
					
					presentBillList.add(presentBill);
					// The relation is saved per bill inside the loop, before the batch save of all
					// present bills after the loops.
					TmcBotpHelper.saveRelation(receiptBill, presentBill);
				}
			}
		}
		SaveServiceHelper.save(presentBillList.toArray(new DynamicObject[0]));
	}



	/**
	 * 复制单据属性，跳过多语言字段及id、seq、number
	 */
	private void copyProperties(DynamicObject srcObj, DynamicObject targetObj) {
		DataEntityPropertyCollection properties  = targetObj.getDynamicObjectType().getProperties();
		// The source names are collected once, then searched linearly for each target property.
		List<String> srcObjProps = srcObj.getDynamicObjectType().getProperties().stream()
				.map(IMetadata::getName).collect(Collectors.toList());
		for(IDataEntityProperty property : properties) {
			// 跳过支持多语言的字段
			if(property instanceof DynamicLocaleProperty ) continue;
			String propName = property.getName();
			if(Arrays.asList(new String[]{"id","seq","number"}).contains(propName)) continue;
			if(srcObjProps.contains(propName)) {
				targetObj.set(propName, srcObj.get(propName));
			}
		}
	}

}
