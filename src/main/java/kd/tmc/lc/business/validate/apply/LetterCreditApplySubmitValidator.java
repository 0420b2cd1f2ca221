/*
 * Checks letter credit business applications at submit time and records errors or warnings on each
 * bill rather than throwing. getSelector adds the fields these checks read. validate branches on
 * biztype. Amendment bills get checks on arrived amount, required fields, credit limit, margin
 * guarantee way and other pending amendments. Repeal and close bills get the required-field check
 * and a letter credit status check, and open bills get only the credit limit check. After that
 * branch, every bill gets the beneficiary, forward-days, surety-entry and maximum-amount checks.
 */
package kd.tmc.lc.business.validate.apply;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

public class LetterCreditApplySubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list the fields that validate and its private checks read
        // from each bill, including the currency subfield of the surety entry rows.
        List<String> selector = super.getSelector();
        selector.add("biztype");
        selector.add("applyreason");
        selector.add("lettercredit");
        selector.add("benefiterother");
        selector.add("isforward");
        selector.add("forwarddays");
        selector.add("entry_surety");
        selector.add("creditlimit");
        selector.add("currency");
        selector.add("amount");
        selector.add("amountscaleupper");
        selector.add("entry_surety.suretycurrency");
        selector.add("suretycur");
        selector.add("guarantee");
        selector.add("promisrate");
        selector.add("suretymoney");
        selector.add("creditamount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            // Only amendment, repeal, close and open types have a branch of their own; any other
            // type reaches only the shared checks after the branch.
            String bizType = applyBill.getString("biztype");

            if (LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)) {
                checkAmount(dataEntity, applyBill);
                checkMustInputInfo(dataEntity, applyBill);
                checkCreditLimit(dataEntity, applyBill);

                // The guarantee ways saved on the letter credit record are read here. They are
                // compared with the ways on this bill. Without a letter credit there are none.
                DynamicObject letterCredit = EmptyUtil.isEmpty(applyBill.getDynamicObject("lettercredit")) ? null :
                        QueryServiceHelper.queryOne("lc_lettercredit", "guarantee",
                                new QFilter[]{new QFilter("id", "=", applyBill.getDynamicObject("lettercredit").getPkValue())});
                // With no linked letter credit, new String[1] holds a single null, which the
                // isNoEmpty filter removes, so the old list is empty. Otherwise "a,,b" splits to
                // a, empty and b, and the empty piece is dropped.
                List<String> oldGuaWayList =
                        Arrays.stream(EmptyUtil.isEmpty(letterCredit) ? new String[1] : letterCredit.getString("guarantee").split(",")).filter(guaWay -> EmptyUtil.isNoEmpty(guaWay)).collect(Collectors.toList());
                List<String> newGuaWayList = Arrays.stream(applyBill.getString("guarantee").split(",")).filter(guaWay -> EmptyUtil.isNoEmpty(guaWay)).collect(Collectors.toList());
                // This is an exclusive-or test: the error is added when the margin way appears in
                // exactly one of the two lists. For example, old [margin, x] and new [x] fails,
                // while both containing or both lacking it passes.
                if (oldGuaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue()) && !newGuaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue())
                        || !oldGuaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue()) && newGuaWayList.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("改证申请前后担保方式应同时包含（不包含）保证金。", "LetterCreditApplySubmitValidator_14", "tmc-lc-business", new Object[0]));
                }

                if (EmptyUtil.isNoEmpty(applyBill.getDynamicObject("lettercredit"))) {
                    // Loads the other unaudited amendment applications on the same letter credit,
                    // leaving this bill out by id.
                    DynamicObject[] bizApplyArr = TmcDataServiceHelper.load("lc_bizapply", "lettercredit", new QFilter[]{
                            new QFilter("lettercredit", "=", applyBill.getDynamicObject("lettercredit").getPkValue()),
                            new QFilter("id", "!=", applyBill.getPkValue()),
                            new QFilter("biztype", "=", LetterBizTypeEnum.EDIT_CARD.getValue()),
                            new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                    });
                    // Every loaded bill points at the same letter credit, so this fires when at
                    // least one other pending amendment exists and that letter credit's
                    // creditstatus is not registered.
                    if (EmptyUtil.isNoEmpty(bizApplyArr) && Arrays.stream(bizApplyArr).filter(bizApply -> !LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(bizApply.getDynamicObject("lettercredit").getString("creditstatus"))).count() > 0) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("信用证状态不为已登记。", "LetterCreditApplySaveValidator_4", "tmc-lc-business", new Object[0]));
                    }
                }
            } else if (LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType) || LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType)) {
                checkMustInputInfo(dataEntity, applyBill);
                DynamicObject letterCreditF7 = applyBill.getDynamicObject("lettercredit");
                if (EmptyUtil.isNoEmpty(letterCreditF7)) {
                    // Re-reads the letter credit by id with only creditstatus, so the status check
                    // below uses the stored value.
                    letterCreditF7 =
                            QueryServiceHelper.queryOne("lc_lettercredit", "creditstatus",
                                    new QFilter[]{new QFilter("id", "=", letterCreditF7.getPkValue())});
                    // Unlike the amendment branch, this query collects other unaudited
                    // applications of any type except amendment on the same letter credit.
                    DynamicObject[] bizApplyArr = TmcDataServiceHelper.load("lc_bizapply", "lettercredit", new QFilter[]{
                            new QFilter("lettercredit", "=", applyBill.getDynamicObject("lettercredit").getPkValue()),
                            new QFilter("id", "!=", applyBill.getPkValue()),
                            new QFilter("biztype", "!=", LetterBizTypeEnum.EDIT_CARD.getValue()),
                            new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())
                    });
                    // The error is added if the letter credit is already closed or repealed. It is
                    // also added if another such pending application exists while the letter
                    // credit is not registered.
                    if (Arrays.asList(LetterCreditStatusEnum.DONE_CLOSE.getValue(), LetterCreditStatusEnum.DONE_REPEAL.getValue()).contains(letterCreditF7.getString("creditstatus")) ||
                            (EmptyUtil.isNoEmpty(bizApplyArr) && Arrays.stream(bizApplyArr).filter(bizApply -> !LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(bizApply.getDynamicObject("lettercredit").getString("creditstatus"))).count() > 0)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("信用证状态不为已登记。", "LetterCreditApplySaveValidator_4", "tmc-lc-business", new Object[0]));
                    }
                }
            } else if (LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
                // Open applications skip the arrived-amount and required-field checks and run only
                // the credit limit check here.
                checkCreditLimit(dataEntity, applyBill);
            }

            //信用证开证行受益人（第三方）
            if (EmptyUtil.isEmpty(applyBill.getString("benefiterother"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"受益人\"。", "LetterCreditApplySubmitValidator_9", "tmc-lc-business", new Object[0]));
            }

            //是否远期 远期天数
			if (!LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType) && LetterCreditHelper.checkIsforward(applyBill)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"远期天数\"。", "LetterCreditApplySubmitValidator_10", "tmc-lc-business", new Object[0]));
            }

            //保证金与信用证直接关联关系
            DynamicObjectCollection suretyEntry = applyBill.getDynamicObjectCollection("entry_surety");
            // Surety entries are allowed only on open applications. When a non-open bill has
            // entries, the whole else branch is skipped, including validateAmt and both
            // maximum-amount checks.
            if (EmptyUtil.isNoEmpty(suretyEntry) && !LetterBizTypeEnum.OPEN_CARD.getValue().equals(bizType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("非开证申请不能关联保证金。",
                        "LetterCreditApplySubmitValidator_6", "tmc-lc-business", new Object[0]));
            } else {
                String checkMsg = LetterCreditHelper.checkContainsSurety(applyBill);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    addErrorMessage(dataEntity, checkMsg);
                }

                validateAmt(applyBill, dataEntity);

                // Compares the amount derived by LetterCreditHelper.getAmount, not the raw amount
                // field, with Constants.MAX_AMOUNT.
                if (LetterCreditHelper.getAmount(applyBill).compareTo(Constants.MAX_AMOUNT) > 0) {
                    addErrorMessage(dataEntity, new TmcBizResource().checkAmountMaxValue(ResManager.loadKDString("信用证金额*（1+溢短装上限）", "LetterCreditApplySubmitValidator_11", "tmc-lc-business", new Object[0])));
                }
                // Scans every property of the bill's entity type, so each AmountProp field over
                // the limit adds its own error, named by its display name.
                for (IDataEntityProperty prop : applyBill.getDataEntityType().getProperties()) {
                    if (prop instanceof AmountProp && applyBill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0) {
                        addErrorMessage(dataEntity, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
                    }
                }
            }
        }
    }

    /**
     * Sums arrivalamount over the arrival records of the linked letter credit. For example,
     * arrivals of 300 and 200 give 500, so a derived amount of 400 fails and the message shows
     * 500.0000. A sum of zero never fails.
     */
    private void checkAmount(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        DynamicObject[] arrivalInfo = LetterCreditHelper.queryArrivalInfo(applyBill.getDynamicObject("lettercredit"));
        if (EmptyUtil.isNoEmpty(arrivalInfo)) {
            BigDecimal arrivedAmount = Arrays
                    .stream(arrivalInfo)
                    .map(arrival -> arrival.getBigDecimal("arrivalamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            if (arrivedAmount.compareTo(BigDecimal.ZERO) > 0 && arrivedAmount.compareTo(LetterCreditHelper.getAmount(applyBill)) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("“金额*（1+溢短装上限）”必须大于等于已到单金额%s。", "LetterCreditApplySubmitValidator_5", "tmc-lc-business", arrivedAmount.setScale(4, RoundingMode.HALF_UP)));
            }
        }
    }

    /**
     * Used by the amendment, repeal and close branches. Each missing value adds its own error, so
     * one bill can get both.
     */
    private void checkMustInputInfo(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        //申请原因
        if (EmptyUtil.isEmpty(applyBill.getString("applyreason"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写[申请原因]。", "LetterCreditApplySubmitValidator_1", "tmc-lc-business", new Object[0]));
        }
        //信用证号
        if (EmptyUtil.isEmpty(applyBill.getString("lettercredit"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("请填写[信用证号]。", "LetterCreditApplySubmitValidator_2", "tmc-lc-business", new Object[0]));
        }
    }

    /**
     * The first check runs even without a credit limit. It rounds the derived amount HALF_UP to
     * the currency's amtprecision, or to 6 places when there is no currency. For example, 100.005
     * at precision 2 becomes 100.01, which fails against a creditamount of 100.02.
     */
    private void checkCreditLimit(ExtendedDataEntity dataEntity, DynamicObject applyBill) {
        //校验信用证金额不能小于占用额度金额
        BigDecimal letterAmount = LetterCreditHelper.getAmount(applyBill);
        DynamicObject currency = applyBill.getDynamicObject("currency");
        letterAmount = letterAmount.setScale(EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision") : 6, RoundingMode.HALF_UP);
        BigDecimal creditAmount = applyBill.getBigDecimal("creditamount");
        if (letterAmount.compareTo(creditAmount) < 0) {
            addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditChangeSaveValidator_9.loadKDString());
        }

        DynamicObject creditLimit = applyBill.getDynamicObject("creditlimit");
        // The service call is made only when both a credit limit and a credit amount are present.
        if (EmptyUtil.isEmpty(creditLimit) || EmptyUtil.isEmpty(applyBill.getBigDecimal("creditamount"))) {
            return;
        }
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setSourceType(applyBill.getDynamicObjectType().getName());
        bean.setPkId(applyBill.getLong("id"));
        DynamicObject letterCredit = applyBill.getDynamicObject("lettercredit");
        DynamicObject creditType = applyBill.getDynamicObject("credittype");
        DynamicObject applyOrg = applyBill.getDynamicObject("org");

        // The source bill id is the linked letter credit when there is one; otherwise it stays
        // null, while pkId is always this application's id.
        bean.setSourceBillId(EmptyUtil.isEmpty(letterCredit) ? null : letterCredit.getLong("id"));
        DynamicObject limitType = creditType.getDynamicObject("creditlimittype");
        if (EmptyUtil.isNoEmpty(limitType)) {
            bean.setCreditTypeId(limitType.getLong("id"));
        }
        bean.setOrgId(applyOrg.getLong("id"));
        bean.setCurrencyId(applyBill.getDynamicObject("currency").getLong("id"));
        bean.setCreditLimitId(creditLimit.getLong("id"));
        bean.setBizAmt(applyBill.getBigDecimal("creditamount"));
        // A failed credit limit check from the service is reported as a warning, not an error,
        // using the service's own message.
        CreditLimitF7ResBean result = CreditLimitServiceHelper.validataCreditLimitAmt(bean);
        if (!result.getSuccess()) {
            addWarningMessage(dataEntity, result.getMsg());
        }
    }

    /**
     * Runs only when amount, creditlimit and suretymoney are all non-empty. It prefers
     * bizcreditamount from an existing credit use bill for this application, and otherwise uses
     * the bill's creditamount.
     */
    public void validateAmt(DynamicObject bizBill, ExtendedDataEntity dataEntity) {
        if (EmptyUtil.isNoEmpty(bizBill.getBigDecimal("amount")) && EmptyUtil.isNoEmpty(bizBill.getDynamicObject("creditlimit")) && EmptyUtil.isNoEmpty(bizBill.getBigDecimal("suretymoney"))) {
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(bizBill.getLong("id"), bizBill.getDataEntityType().getName());
            BigDecimal creditAmount = EmptyUtil.isEmpty(creditUseBill) ? bizBill.getBigDecimal("creditamount") : creditUseBill.getBigDecimal("bizcreditamount");
            BigDecimal letterAmount = LetterCreditHelper.getAmount(bizBill);
            // Warns when margin plus credit exceeds the derived letter amount. For example, a
            // margin of 40 and credit of 70 give 110, which is over 100 and triggers the warning.
            if (bizBill.getBigDecimal("suretymoney").add(creditAmount).compareTo(letterAmount) > 0) {
                addWarningMessage(dataEntity, ResManager.loadKDString("授信预占金额 + 保证金金额已超出开证申请金额，是否继续？", "LetterCreditApplySubmitValidator_7", "tmc-lc-business", new Object[0]));
            }
        }
    }
}
