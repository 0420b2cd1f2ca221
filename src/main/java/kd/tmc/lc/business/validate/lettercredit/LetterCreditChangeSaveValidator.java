/*
 * Checks a letter-of-credit bill before it is saved and queues every failure through
 * addErrorMessage instead of throwing, so one bill can collect several messages. getSelector lists
 * the fields the framework must load, and validate reads them for each entity in turn. The checks
 * cover the amount, required fields, amount limits, the uniqueness of the apply number and credit
 * number, the credit limit and the surety. validate also writes the derived notarramount back onto
 * the entity, so it changes data as well as checking it. The option variables can switch off the
 * apply-bill checks and the surety check.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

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
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditProp;

/**
 * @Description 暂存校验器
 */
public class LetterCreditChangeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The base selector list is extended in place; a field that validate reads but that is
        // missing here may not be loaded on the entity.
        List<String> sic = super.getSelector();
        sic.add("totalarramount");
        sic.add("notarramount");
        sic.add("amountscaleupper");
        sic.add("amount");
        sic.add("billstatus");
        sic.add("isforward");
        sic.add("forwarddays");
        sic.add("creditlimit");
        sic.add("amount");
        sic.add("bank");
        sic.add("credittype");
        sic.add("org");
        sic.add("currency");
        sic.add("creditapplyno");
        sic.add("entry_surety");
        sic.add("entry_surety.suretycurrency");
        sic.add("suretycur");
        sic.add("suretymoney");
        sic.add("guarantee");
        sic.add("promisrate");
        sic.add("creditno");
        sic.add("creditamount");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // The operation option's variables are read once for the whole batch; they gate the
        // apply-number block and the surety check further down.
        Map<String, String> variables = getOption().getVariables();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();
            BigDecimal amount = letterCredit.getBigDecimal("amount");
            String billStatus = letterCredit.getString("billstatus");
            //金额校验
            if (BillStatusEnum.AUDIT.getValue().equals(billStatus) && BigDecimal.ZERO.compareTo(amount) == 0) {
                // Only an audited bill whose amount compares equal to zero fails, so 0.00 counts
                // as zero; a saved bill may still carry a zero amount.
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“金额”。", "LetterCreditChangeSaveValidator_1", "tmc-lc-business", new Object[0]));
            }
            // The amount comes from LetterCreditHelper.getAmount, not from the raw field. It is
            // rounded half-up to the currency's amtprecision, or to 6 places when no currency is
            // set, so 100.005 at precision 2 becomes 100.01.
            BigDecimal letterAmount = LetterCreditHelper.getAmount(letterCredit);
            DynamicObject currency = letterCredit.getDynamicObject("currency");
            letterAmount = letterAmount.setScale(EmptyUtil.isNoEmpty(currency) ? currency.getInt("amtprecision") : 6, RoundingMode.HALF_UP);
            BigDecimal creditAmount = letterCredit.getBigDecimal("creditamount");
            // The rounded amount must be at least creditamount; equal values pass.
            if (letterAmount.compareTo(creditAmount) < 0) {
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditChangeSaveValidator_9.loadKDString());
            }
            //计算金额校验
            BigDecimal totalArrAmount = letterCredit.getBigDecimal("totalarramount");
            // notarramount is rewritten from the rounded amount, for example 1000.00 minus a
            // totalarramount of 300.00 stores 700.00, and this happens even when errors were
            // already queued.
            letterCredit.set("notarramount", letterAmount.subtract(totalArrAmount));
            //金额超出长度校验
            for (IDataEntityProperty prop : letterCredit.getDataEntityType().getProperties()) {
                // Each AmountProp among the entity type's properties is compared with
                // Constants.MAX_AMOUNT, and each one that exceeds it adds its own message labelled
                // with the localized display name.
                if (prop instanceof AmountProp) {
                    if (letterCredit.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0) {
                        addErrorMessage(dataEntity,
                            new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
                    }
                }
            }
            //开证申请唯一性校验
            String creditApplyNo = letterCredit.getString("creditapplyno");
            // The apply-bill checks run only when the option has no auditPush variable and
            // creditapplyno is filled in.
            if (!variables.containsKey("auditPush") && EmptyUtil.isNoEmpty(creditApplyNo)) {
                QFilter filter = new QFilter("billno", "=", creditApplyNo);
                DynamicObject applyBill = QueryServiceHelper.queryOne("lc_bizapply", "id,billstatus", filter.toArray());
                // A missing lc_bizapply bill with that billno, or one in any status other than
                // audited, gives the status error.
                if (EmptyUtil.isEmpty(applyBill) || !BillStatusEnum.AUDIT.getValue().equals(applyBill.getString("billstatus"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("开证处理单对应的开证申请单状态异常，请检查。", "LetterCreditChangeSaveValidator_0", "tmc-lc-business", new Object[0]));
                }
                // The duplicate check is independent of the status check, so both messages can be
                // raised for the same bill.
                if (LetterCreditHelper.isExistsLcApply(letterCredit)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("开证申请值%s已存在，请输入其他值。", "LetterCreditChangeSaveValidator_7", "tmc-lc-business", creditApplyNo));
                }
            }
            //暂存单据，验证授信额度
            if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                // The credit limit is checked only for bills in saved status; the helper's text is
                // used as the message whenever it is non-empty.
                String checkMsg = LetterCreditHelper.checkCreditlimit(dataEntity);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    addErrorMessage(dataEntity, checkMsg);
                }
            }
            //开证行必填
            if (EmptyUtil.isEmpty(letterCredit.getDynamicObject("bank"))) {
                // The currency check sits further down, so a bill without a currency has already
                // been rounded to 6 places above.
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“开证行”。", "LetterCreditChangeSaveValidator_2", "tmc-lc-business", new Object[0]));
            }
            //币种必填
            if (EmptyUtil.isEmpty(letterCredit.getDynamicObject("currency"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“币种”。", "LetterCreditChangeSaveValidator_3", "tmc-lc-business", new Object[0]));
            }
            // The surety check is skipped only when the history variable equals exactly "true";
            // any other value or no value runs it.
            if (!"true".equals(variables.get(LetterCreditProp.OP_HISTORY_KEY))) {
                String checkMsg = LetterCreditHelper.checkContainsSurety(letterCredit);
                if (EmptyUtil.isNoEmpty(checkMsg)) {
                    addErrorMessage(dataEntity, checkMsg);
                }
            }
            // The credit-number duplicate check runs for every bill, whatever its status or
            // options.
            if (LetterCreditHelper.isExistsCreditNo(letterCredit)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("信用证号值%s已存在，请输入其他值。", "LetterCreditChangeSaveValidator_8", "tmc-lc-business", letterCredit.getString("creditno")));
            }
        }
    }
}
