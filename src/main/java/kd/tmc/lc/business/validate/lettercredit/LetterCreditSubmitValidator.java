/*
 * Checks a letter of credit bill before submit and adds errors or warnings to each data entity
 * instead of throwing. For every bill, the independent checks run in a fixed sequence, so one bill
 * can collect several messages. The bill is also changed: the not-arrived amount is recomputed and
 * written back before the amount-limit scan, so that scan sees the new value. Some checks read
 * operation variables: one skips the surety check for history operations, another suppresses the
 * credit-plus-surety warning.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditProp;

public class LetterCreditSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields these checks read to the parent selector list; a field read below but not
     * listed here may not be loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("totalarramount");
        selectors.add("notarramount");
        selectors.add("amountscaleupper");
        selectors.add("benefiterother");
        selectors.add("isforward");
        selectors.add("forwarddays");
        selectors.add("entry_surety");
        selectors.add("entry_surety.suretybill");
        selectors.add("entry_surety.suretycurrency");
        selectors.add("creditlimit");
        selectors.add("currency");
        selectors.add("suretycur");
        selectors.add("suretymoney");
        selectors.add("org");
        selectors.add("amount");
        selectors.add("creditno");
        selectors.add("tradechannel");
        selectors.add("bizdate");
        selectors.add("validdate");
        selectors.add("guarantee");
        selectors.add("promisrate");
        selectors.add("creditamount");
        return selectors;
    }

    /**
     * Goes through every entity without stopping at the first failure. Each check adds its own
     * message, so the user sees all problems of a bill at once.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();

            // 校验线下单据信用证号不能为空
            if (TradeChannelEnum.OFFLINE.getValue().equals(letterCredit.getString("tradechannel"))
                    && EmptyUtil.isEmpty(letterCredit.getString("creditno"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“信用证号”。", "LetterCreditSubmitValidator_6",
                        "tmc-lc-business", new Object[0]));
            }

            // 校验受益人不能为空
            if (EmptyUtil.isEmpty(letterCredit.getString("benefiterother"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"受益人\"。", "LetterCreditSubmitValidator_4", "tmc-lc-business",
                        new Object[0]));
            }

            // 校验：远期 并且 远期天数为空的提示：
            boolean forwardDaysMissing = LetterCreditHelper.checkIsforward(letterCredit);
            // A true result from the helper is treated as a forward bill with no forward days,
            // which gives an error.
            if (forwardDaysMissing) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"远期天数\"。", "LetterCreditSubmitValidator_5",
                        "tmc-lc-business", new Object[0]));
            }

            // 校验开证处理单对应的开证申请单状态是否已审核，并判断对应的开证申请单是否已经存在有值。
            String creditApplyNo = letterCredit.getString("creditapplyno");
            // Apply-bill checks run only when an apply number is present. The existence-and-audit
            // check and the duplicate check are independent, so both can fire.
            if (EmptyUtil.isNoEmpty(creditApplyNo)) {
                QFilter filterNo = new QFilter("billno", "=", creditApplyNo);
                DynamicObject applyBill = QueryServiceHelper.queryOne("lc_bizapply",
                        "id,billstatus", filterNo.toArray());
                // A missing apply bill and one in any status other than audited give the same
                // error.
                if (EmptyUtil.isEmpty(applyBill)
                        || !BillStatusEnum.AUDIT.getValue().equals(applyBill.getString("billstatus"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("开证处理单对应的开证申请单状态异常，请检查。",
                            "LetterCreditSubmitValidator_8", "tmc-lc-business", new Object[0]));
                }

                if (LetterCreditHelper.isExistsLcApply(letterCredit)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("开证申请值%s已存在，请输入其他值。",
                            "LetterCreditChangeSaveValidator_7", "tmc-lc-business", new Object[]{creditApplyNo}));
                }
            }

            // 非历史数据操作时校验担保信息
            if (!"true".equals(this.getOption().getVariables().get(LetterCreditProp.OP_HISTORY_KEY))) {
                // Runs unless the operation variable equals the string "true". Any non-empty
                // message the helper returns is added as the error text unchanged.
                String checkMsg = LetterCreditHelper.checkContainsSurety(letterCredit);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    this.addErrorMessage(dataEntity, checkMsg);
                }
            }

            // 计算未到账金额
            BigDecimal totalArrAmount = letterCredit.getBigDecimal("totalarramount");
            // Not-arrived amount is the bill amount from the helper minus the arrived total. For
            // example, 1000 − 300 stores 700.
            letterCredit.set("notarramount",
                    LetterCreditHelper.getAmount(letterCredit).subtract(totalArrAmount));

            // 金额不能超过最大金额的校验
            for (IDataEntityProperty prop : letterCredit.getDataEntityType().getProperties()) {
                // Scans every property of the bill's type and checks only amount properties. Each
                // one above the maximum adds its own error, named by its display name.
                if (prop instanceof AmountProp) {
                    if (letterCredit.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0) {
                        this.addErrorMessage(dataEntity, new TmcBizResource().checkAmountMaxValue(
                                prop.getDisplayName().getLocaleValue()));
                    }
                }
            }

            // 校验开证金额不小于授信金额
            BigDecimal letterAmount = LetterCreditHelper.getAmount(letterCredit);
            DynamicObject currency = letterCredit.getDynamicObject("currency");
            // The bill amount is rounded half-up to the currency's amount precision, or to 6
            // places when there is no currency. For example, 100.005 at precision 2 becomes
            // 100.01, and that value is compared with the credit amount.
            letterAmount = letterAmount.setScale(EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision")
                    : 6, RoundingMode.HALF_UP);
            BigDecimal creditAmount = letterCredit.getBigDecimal("creditamount");
            // Only a bill amount strictly below the credit amount fails; equal amounts pass.
            if (letterAmount.compareTo(creditAmount) < 0) {
                this.addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditChangeSaveValidator_9.loadKDString());
            }

            // 校验授信额度保证金额+授信金额是否超出开证金额
            validateAmt(letterCredit, dataEntity);

            // 校验有效期与开证日期的合理性
            validateDueDate(letterCredit, dataEntity);

            // Duplicate credit number check is delegated to the helper. The message shows the
            // bill's current credit number.
            if (LetterCreditHelper.isExistsCreditNo(letterCredit)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("信用证号值%s已存在，请输入其他值。",
                        "LetterCreditChangeSaveValidator_8", "tmc-lc-business", new Object[]{letterCredit.getString("creditno")}));
            }
        }
    }

    /**
     * 校验授信额度保证金额+授信金额是否超出开证金额
     */
    public void validateAmt(DynamicObject bizBill, ExtendedDataEntity dataEntity) {
        // Runs only when amount, credit limit and surety money are all non-empty and the
        // confirmation variable is absent. Once that variable is set, the warning is skipped.
        if (EmptyUtil.isNoEmpty(bizBill.getBigDecimal("amount"))
                && EmptyUtil.isNoEmpty(bizBill.getDynamicObject("creditlimit"))
                && EmptyUtil.isNoEmpty(bizBill.getBigDecimal("suretymoney"))
                && EmptyUtil.isEmpty(this.getOption().getVariableValue("after_credit_surety_amt_confirm", null))) {
            DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill(bizBill.getLong("id"),
                    bizBill.getDataEntityType().getName());
            // The credit amount comes from the credit-use bill looked up by this bill's id and
            // entity name, not from the bill's own credit amount field.
            BigDecimal creditAmount = creditUseBill.getBigDecimal("bizcreditamount");
            BigDecimal letterAmount = LetterCreditHelper.getAmount(bizBill);
            // This adds a warning, not an error, so the user can go on. For example, surety 200
            // plus credit 900 is 1100, which exceeds a bill amount of 1000 and warns; a total of
            // exactly 1000 does not.
            if (bizBill.getBigDecimal("suretymoney").add(creditAmount).compareTo(letterAmount) > 0) {
                this.addWarningMessage(dataEntity,
                        ResManager.loadKDString("授信占用金额 + 保证金金额已超出开证金额，是否继续？",
                                "LetterCreditSubmitValidator_2", "tmc-lc-business", new Object[]{}));
            }
        }
    }

    /**
     * 校验有效期与开证日期的合理性
     */
    private void validateDueDate(DynamicObject bizBill, ExtendedDataEntity dataEntity) {
        Date openDate = bizBill.getDate("bizdate");
        Date validDate = bizBill.getDate("validdate");
        // 开证日期、有效期均有值时，有效期必须大于开证日期
        if (EmptyUtil.isAnyoneEmpty(new Object[]{openDate, validDate})) {
            // If either date is missing, the check is skipped with no error.
            return;
        }
        // Equal dates fail too, so the valid date must be at least one step after the opening
        // date.
        if (validDate.compareTo(openDate) <= 0) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("有效期须大于开证日期。", "LetterCreditSubmitValidator_7",
                    "tmc-lc-business", new Object[0]));
        }
    }
}
