/*
 * Turns letter-of-credit init records into audited letters of credit and builds their arrival
 * bills, credit-limit use, guarantee use and surety ledger. process copies each init record into a
 * new lc_lettercredit object, then overrides identity, status and channel fields and derives the
 * arrived and not-arrived amounts. It saves the init records and the new letters, keys the letters
 * by credit number and passes that map to saveArrivalBillList. saveArrivalBillList pushes arrival
 * bills from each letter, one push per arrival entry, and records confirmed credit use. Guarantee
 * use and surety generation run last on the saved letters.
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.DataSourceEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 信用证初始化完结服务
 */
public class LetterCreditFinishInitService extends AbstractTmcBizOppService {
	@Override
	public List<String> getSelector() {
		// Adds the init-record fields that process, copyProperties and saveArrivalBillList read,
		// including sub-fields of the arrival, guarantee-contract and surety entries.
		List<String> selectorFields = super.getSelector();
		selectorFields.add("applydate");
		selectorFields.add("creditno");
		selectorFields.add("creditstatus");
		// <!--申请人-->
		selectorFields.add("bizcontactor");
		selectorFields.add("bizcontactinfo");
		selectorFields.add("applyaddress");
		// <!--受益人-->
		selectorFields.add("benefitertype");
		selectorFields.add("benefiter");
		selectorFields.add("benefiterother");
		selectorFields.add("benefitcountry");
		selectorFields.add("benefitaddress");
		selectorFields.add("bankaddress");
		// <!--业务银行-->
		selectorFields.add("reimbursingbank");
		selectorFields.add("confirmingbank");
		selectorFields.add("negotiatingbank");
		// <!--基本条款-->
		selectorFields.add("validdate");
		selectorFields.add("dealbillterm");
		selectorFields.add("dealbilltermstart");
		selectorFields.add("validaddress");
		selectorFields.add("dealbilltermend");
		selectorFields.add("lastdate");
		// <!--货物条款-->
		selectorFields.add("cargocountry");
		// <!--证件条款-->
		selectorFields.add("creditlimit");
		selectorFields.add("creditcurrency");
		selectorFields.add("creditamt");
		selectorFields.add("transportway");
		selectorFields.add("startplace");
		selectorFields.add("destination");
		selectorFields.add("unloadplace");
		selectorFields.add("isbatch");
		selectorFields.add("istransfer");
		selectorFields.add("remark");
		// <!--审批信息-->
		selectorFields.add("creator");
		selectorFields.add("createtime");
		selectorFields.add("modifier");
		selectorFields.add("modifytime");
		// <!--四、基本信息-->
		selectorFields.add("lowstr");
		selectorFields.add("amountscalelow");
		selectorFields.add("upperstr");
		selectorFields.add("amountscaleupper");
		selectorFields.add("noticebank");
		selectorFields.add("basenoticebank");
		selectorFields.add("iscancel");
		selectorFields.add("ismakeover");
		selectorFields.add("isnegotiating");
		selectorFields.add("promisrate");
		// <!--五、保证金-->
		selectorFields.add("suretycur");
		selectorFields.add("suretymoney");
		selectorFields.add("totalsuretymoney");
		// <!--六、到单-->
		selectorFields.add("creditamount");
		selectorFields.add("currency");
		selectorFields.add("arrivalentry");
		// Entry sub-fields are named in entry.field form; saveArrivalBillList reads the a_ fields
		// of arrivalentry when it fills each arrival bill.
		selectorFields.add("arrivalentry" + "." + "a_arrivalno");
		selectorFields.add("arrivalentry" + "." + "a_arrivaldate");
		selectorFields.add("arrivalentry" + "." + "a_arrivalamount");
		selectorFields.add("arrivalentry" + "." + "a_arrivalway");
		selectorFields.add("arrivalentry" + "." + "a_endacceptdate");
		selectorFields.add("arrivalentry" + "." + "a_endpaydate");
		selectorFields.add("arrivalentry" + "." + "a_doneamount");
		// <!--七、保函合同-->
		selectorFields.add("entry_gcontract");
		selectorFields.add("entry_gcontract" + "." + "gcontract");
		selectorFields.add("entry_gcontract" + "." + "gamount");
		selectorFields.add("entry_gcontract" + "." + "gratio");
		selectorFields.add("entry_gcontract" + "." + "gcontractcurrency");
		selectorFields.add("entry_gcontract" + "." + "gexchrate");
		selectorFields.add("entry_gcontract" + "." + "gcomment");
		selectorFields.add("entry_gcontract" + "." + "gsrcbilltype");
		selectorFields.add("entry_gcontract" + "." + "gsrcbillid");
		// <!--八、担保台账-->
		selectorFields.add("entry_surety");
		selectorFields.add("entry_surety" + "." + "suretybill");
		selectorFields.add("entry_surety" + "." + "suretyinvestorgtype");
		selectorFields.add("entry_surety" + "." + "suretyfinorg");
		selectorFields.add("entry_surety" + "." + "suretyfinorgother");
		selectorFields.add("entry_surety" + "." + "suretycurrency");
		selectorFields.add("entry_surety" + "." + "suretyamount");
		selectorFields.add("entry_surety" + "." + "suretysurplusamount");
		selectorFields.add("entry_surety" + "." + "suretyaccount");
		selectorFields.add("entry_surety" + "." + "suretyintdate");
		selectorFields.add("entry_surety" + "." + "suretyexpiredate");
		selectorFields.add("entry_surety" + "." + "suretyterm");
		selectorFields.add("entry_surety" + "." + "suretysource");
		return selectorFields;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		List<DynamicObject> letterCreditList = new ArrayList<>(dataEntities.length);

		for (DynamicObject letterCreditInit : dataEntities) {
			// The init record is marked audited and stamped with the current user and time; these
			// changes are persisted by the update after the loop.
			letterCreditInit.set("billstatus", BillStatusEnum.AUDIT.getValue());
			letterCreditInit.set("modifier", RequestContext.get().getCurrUserId());
			letterCreditInit.set("modifytime", new Date());
			// 1. 生成信用证数据
			DynamicObject letterCredit = TmcDataServiceHelper.newDynamicObject("lc_lettercredit");
			// Copying happens first, so the values set below replace those copied from the init
			// record, such as applydate, bizcontactor and billstatus.
			copyProperties(letterCreditInit, letterCredit);
			letterCredit.set("applydate", new Date());
			letterCredit.set("bizcontactor", RequestContext.get().getCurrUserId());
			letterCredit.set("billstatus", BillStatusEnum.AUDIT.getValue());
			// 标记初始化标识
			letterCredit.set("isinit", Boolean.TRUE);
			letterCredit.set("buyerint", BaseEnableEnum.DISABLE.getValue());
			// The bill number comes from the code rule for lc_lettercredit, keyed by the org
			// primary key. This relies on org having been copied from the init record.
			String billNo = CodeRuleServiceHelper.getNumber("lc_lettercredit", letterCredit, String.valueOf(letterCredit.getDynamicObject("org").getPkValue()));
			letterCredit.set("billno", billNo);
			letterCredit.set("datasources", DataSourceEnum.HAND.getValue());
			// 交易渠道：线下
			letterCredit.set("tradechannel", TradeChannelEnum.OFFLINE.getValue());

			// 计算已到单金额和未到单金额
			// 已到单金额=分录中的到单金额相加
			DynamicObjectCollection arrivalEntryList = letterCreditInit.getDynamicObjectCollection("arrivalentry");
			// Starts at zero, so an init record with no arrival entries gets a totalarramount of
			// zero.
			BigDecimal arrivalAmountSum = Constants.ZERO;
			if (EmptyUtil.isNoEmpty(arrivalEntryList)) {
				for (DynamicObject arrivalEntry : arrivalEntryList) {
					arrivalAmountSum = arrivalAmountSum.add(arrivalEntry.getBigDecimal("a_arrivalamount"));
				}
			}
			// For example, arrival entries of 300 and 200 give a totalarramount of 500.
			letterCredit.set("totalarramount", arrivalAmountSum);
			// 未到单金额=信用证金额-已到单金额
			BigDecimal actualAmount = LetterCreditHelper.getAmount(letterCredit);
			DynamicObject currency = letterCredit.getDynamicObject("currency");
			// The amount is rounded HALF_UP to the currency precision before subtracting. For
			// example, 1000.005 at precision 2 becomes 1000.01, and with 500 arrived, notarramount
			// is 500.01.
			actualAmount = actualAmount.setScale(LetterCreditHelper.getAmtprecision(currency), RoundingMode.HALF_UP);
			letterCredit.set("notarramount", actualAmount.subtract(arrivalAmountSum));
			// 设置是否生成了担保台账标志位
			LetterCreditHelper.setIsSurety(letterCredit);
			letterCreditList.add(letterCredit);
		}
		// 2. 保存信用证初始化数据
		SaveServiceHelper.update(dataEntities);
		SaveServiceHelper.save(letterCreditList.toArray(new DynamicObject[0]));
		
		// The letters are keyed by credit number. If two init records share a credit number, only
		// the last letter stays in the map, and both init records resolve to it in
		// saveArrivalBillList.
		Map<String, DynamicObject> letterCreditMap = new HashMap<>(letterCreditList.size());
		for (DynamicObject letterCredit : letterCreditList) {
			letterCreditMap.put(letterCredit.getString("creditno"), letterCredit);
		}
		
		// 3. 生成到单
		saveArrivalBillList(dataEntities, letterCreditMap);

		// 4. 保函占用生成
		GuaranteeUseHelper.saveGuaranteeUse(letterCreditList.toArray(new DynamicObject[0]), new String[0]);
		// 直接设置为保函占用已确认
		GuaranteeUseHelper.confirmGuaranteeUse(letterCreditList.toArray(new DynamicObject[0]));
		
		// 5. 生成担保台账
		DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "generate",
				new Object[] { letterCreditList.toArray(new DynamicObject[0]), "lc_lettercredit" });
	}

	/**
	 * For each init record, it finds its letter of credit through the map and either records zero
	 * credit use (when there are no arrival entries) or pushes one set of arrival bills per entry.
	 * In the second case it then records credit use scaled from the summed paid amounts. All
	 * pushed bills are collected and saved together at the end.
	 */
	private void saveArrivalBillList(DynamicObject[] dataEntities, Map<String, DynamicObject> letterCreditMap) {
		List<DynamicObject> arrivalBillList = new ArrayList<>();
		for (DynamicObject letterCreditInit : dataEntities) {
			
			DynamicObject letterCredit = letterCreditMap.get(letterCreditInit.getString("creditno"));
			// Init records whose credit number has no letter in the map are skipped entirely.
			if (EmptyUtil.isEmpty(letterCredit)) {
				continue;
			}
			
			DynamicObjectCollection arrivalEntryList = letterCreditInit.getDynamicObjectCollection("arrivalentry");
			// With no arrival entries, the credit limit is occupied with a zero amount, occupied
			// directly rather than pre-occupied, and confirmed at the letter's bizdate.
			if (EmptyUtil.isEmpty(arrivalEntryList)) {
				DynamicObject creditLimit = letterCredit.getDynamicObject("creditlimit");
				if (EmptyUtil.isNoEmpty(creditLimit)) {
					CreditLimitUseBean useBean = LetterCreditHelper.getCreditLimitUseInfo(letterCredit, null, Constants.ZERO);
					useBean.setCreditLimitNo(creditLimit.getString("number"));
					// 直接占用
					useBean.setPreOccupy(false);
					CreditLimitServiceHelper.autoUseCreditLimit(useBean);
					// 直接确认占用
					CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
				}
			} else {
				
				// Paid amounts are summed across every arrival entry and every pushed bill, and
				// the sum sets the credit use after the loop.
				BigDecimal doneAmountSum = Constants.ZERO;
				for (DynamicObject arrivalEntry : arrivalEntryList) {
					
					// 采用下推
					DynamicObject[] arrivalBills = TmcBotpHelper.push(letterCredit, "lc_arrival");
					if (EmptyUtil.isEmpty(arrivalBills)) {
						continue;
					}
					for (DynamicObject arrivalBill : arrivalBills) {
						// The code-rule number is keyed by the pushed bill's org, so the push must
						// have filled org.
						String billNo = CodeRuleServiceHelper.getNumber("lc_arrival", arrivalBill, String.valueOf(arrivalBill.getDynamicObject("org").getPkValue()));
						arrivalBill.set("billno", billNo);
						arrivalBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
						arrivalBill.set("arrivalno", arrivalEntry.get("a_arrivalno"));
						arrivalBill.set("arrivaldate", arrivalEntry.get("a_arrivaldate"));
						BigDecimal arrivalAmt = arrivalEntry.getBigDecimal("a_arrivalamount");
						arrivalBill.set("arrivalamount", arrivalAmt);
						arrivalBill.set("arrivalway", arrivalEntry.get("a_arrivalway"));
						arrivalBill.set("endacceptdate", arrivalEntry.get("a_endacceptdate"));
						arrivalBill.set("endpaydate", arrivalEntry.get("a_endpaydate"));
						BigDecimal doneAmt = arrivalEntry.getBigDecimal("a_doneamount");
						arrivalBill.set("doneamount", doneAmt);
						// The amount still to pay is the arrived amount minus the paid amount. For
						// example, 300 arrived and 120 paid gives 180.
						arrivalBill.set("todoamount", arrivalAmt.subtract(doneAmt));
						arrivalBill.set("isinit", Boolean.TRUE);
						
						doneAmountSum = doneAmountSum.add(doneAmt);
						
						// Equal amounts mark the bill paid, and a larger arrived amount marks it
						// awaiting payment. If the paid amount exceeds the arrived amount, the
						// status is left as the push set it.
						if (arrivalAmt.compareTo(doneAmt) == 0) {
							// 已兑付状态
							arrivalBill.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_PAY.getValue());
						} else if (arrivalAmt.compareTo(doneAmt) > 0) {
							// 已到待兑付到单状态
							arrivalBill.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue());
						}
						arrivalBillList.add(arrivalBill);
						// The link between the letter and the bill is saved here for each bill,
						// while the bills themselves are saved in one batch after the loop.
						TmcBotpHelper.saveRelation(letterCredit, arrivalBill);
					}
				}
				
				// 到单全部生成完毕，使用授信
				DynamicObject creditLimit = letterCredit.getDynamicObject("creditlimit");
				if (EmptyUtil.isNoEmpty(creditLimit)) {
					
					// 授信占用金额 = 已兑付金额 * 原币信用证金额 / 信用证金额
					BigDecimal creditAmount = letterCredit.getBigDecimal("creditamount");
					BigDecimal amount = LetterCreditHelper.getAmount(letterCredit);
					// The sum is scaled to the original-currency amount and rounded DOWN to the
					// currency precision. For example, 120 paid, a creditamount of 1000 and an
					// amount of 800 give 150.00. A zero amount makes divide throw
					// ArithmeticException.
					doneAmountSum = doneAmountSum.multiply(creditAmount).divide(amount, LetterCreditHelper.getAmtprecision(letterCredit.getDynamicObject("currency")), RoundingMode.DOWN);
					
					CreditLimitUseBean useBean = LetterCreditHelper.getCreditLimitUseInfo(letterCredit, null, doneAmountSum);
					useBean.setCreditLimitNo(creditLimit.getString("number"));
					// 直接占用
					useBean.setPreOccupy(false);
					CreditLimitServiceHelper.autoUseCreditLimit(useBean);
					// 直接确认占用
					CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
				}
			}
		}
		// Saves the arrival bills of every init record in a single call.
		SaveServiceHelper.save(arrivalBillList.toArray(new DynamicObject[0]));
	}
	
	/**
	 * 复制字段值
	 * 
	 * @param srcObj    原对象
	 * @param targetObj 目标对象
	 */
	private void copyProperties(DynamicObject srcObj, DynamicObject targetObj) {
		// Walks the target type's properties and copies only those whose names also exist on the
		// source type. Target-only fields keep their defaults.
		DataEntityPropertyCollection properties = targetObj.getDynamicObjectType().getProperties();
		List<String> srcObjProps = srcObj.getDynamicObjectType().getProperties().stream().map(IMetadata::getName)
				.collect(Collectors.toList());
		for (IDataEntityProperty property : properties) {
			if (property instanceof DynamicLocaleProperty) {
				// 本地化字段不复制
				continue;
			}
			String propName = property.getName();
			// id seq number 字段不复制
			if (Arrays.asList("id", "seq", "number").contains(propName)) {
				continue;
			}
			if (srcObjProps.contains(propName)) {
				targetObj.set(propName, srcObj.get(propName));
			}
		}

	}
}
