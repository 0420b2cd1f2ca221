/*
 * Shared rules and write-backs for letters of credit and their arrivals. It covers amount
 * arithmetic and field checks that return a message, an empty string or a flag. It handles
 * credit-limit pre-occupation, occupation, release and confirmation. It also writes back to
 * sureties, linked mother and child credits, document links and arrival totals. dealExceed,
 * setIsSurety and the save process change the given object in memory for the caller to save; the
 * write-back methods save or call services themselves.
 */
package kd.tmc.lc.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * 信用证业务处理
 */
public class LetterCreditHelper {

    private static final String RES_PROJECT = "tmc-lc-common";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 信用证金额 = 金额*(1+溢短装上限%)，不按币别精度处理
     */
    public static BigDecimal getAmount(DynamicObject bill) {
        BigDecimal amount = bill.getBigDecimal("amount");
        BigDecimal upper = bill.getBigDecimal("amountscaleupper");
        amount = amount == null ? BigDecimal.ZERO : amount;
        upper = upper == null ? BigDecimal.ZERO : upper;
        // The upper limit is a percentage: amount 1000.00 with upper 5 gives 1000.00 × 105 / 100 =
        // 1050.00. Dividing by 100 always terminates, so division without a scale cannot throw.
        // Null fields count as zero.
        return amount.multiply(HUNDRED.add(upper)).divide(HUNDRED);
    }

    public static int getAmtprecision(DynamicObject currency) {
        // Six decimals are used when no currency is set.
        return currency == null ? 6 : currency.getInt("amtprecision");
    }

    /**
     * 远期信用证未填远期天数时返回true
     */
    public static boolean checkIsforward(DynamicObject bill) {
        return bill.getBoolean("isforward") && bill.getInt("forwarddays") == 0;
    }

    /**
     * 担保方式含保证金与关联保证金须一致，关联保证金币别须与保证金币别一致；一致时返回空串
     */
    public static String checkContainsSurety(DynamicObject bill) {
        // The guarantee field is a comma-separated list of way codes.
        List<String> guaranteeWays = Arrays.asList(bill.getString("guarantee").split(","));
        boolean hasMargin = guaranteeWays.contains(GuaranteeWayEnum.ENSUAMT.getNumberValue());
        DynamicObjectCollection suretyEntry = bill.getDynamicObjectCollection("entry_surety");
        if (hasMargin && suretyEntry.isEmpty()) {
            return ResManager.loadKDString("担保方式包含保证金时，请关联保证金。", "LetterCreditHelper_0", RES_PROJECT);
        }
        if (!hasMargin && !suretyEntry.isEmpty()) {
            return ResManager.loadKDString("关联保证金时，担保方式须包含保证金。", "LetterCreditHelper_1", RES_PROJECT);
        }
        DynamicObject suretyCur = bill.getDynamicObject("suretycur");
        for (DynamicObject row : suretyEntry) {
            DynamicObject rowCurrency = row.getDynamicObject("suretycurrency");
            // Currencies are compared only when both are set; the first row with a mismatch
            // returns the message.
            if (suretyCur != null && rowCurrency != null && suretyCur.getLong("id") != rowCurrency.getLong("id")) {
                return ResManager.loadKDString("关联保证金的币别须与保证金币别一致。", "LetterCreditHelper_2", RES_PROJECT);
            }
        }
        return "";
    }

    /**
     * 校验授信额度是否足够，不足时返回原因
     */
    public static String checkCreditlimit(ExtendedDataEntity data) {
        DynamicObject letterCredit = data.getDataEntity();
        // With no limit or no credit amount there is nothing to check, which counts as passing.
        if (EmptyUtil.isEmpty(letterCredit.getDynamicObject("creditlimit")) || EmptyUtil.isEmpty(letterCredit.getBigDecimal("creditamount"))) {
            return "";
        }
        // The full credit amount is checked, with no paid amount deducted.
        CreditLimitF7ResBean result = CreditLimitServiceHelper.validataCreditLimitAmt(getCreditLimitUseInfo(letterCredit, null, BigDecimal.ZERO));
        return result.getSuccess() ? "" : result.getMsg();
    }

    public static boolean isExistsLcApply(DynamicObject letterCredit) {
        return isExistsOther(letterCredit, "creditapplyno");
    }

    public static boolean isExistsCreditNo(DynamicObject letterCredit) {
        return isExistsOther(letterCredit, "creditno");
    }

    /**
     * 其他有效信用证（线下，或线上且未交易失败）已使用相同字段值
     */
    private static boolean isExistsOther(DynamicObject letterCredit, String field) {
        String value = letterCredit.getString(field);
        if (EmptyUtil.isEmpty(value)) {
            return false;
        }
        QFilter filter = new QFilter(field, "=", value);
        // Excludes the credit itself, so re-saving a bill never matches its own value.
        filter.and(new QFilter("id", "!=", letterCredit.getLong("id")));
        QFilter offline = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
        QFilter online = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                .and(new QFilter("bebankstatus", "!=", BeBillStatusEnum.TF.getValue()));
        // The two filters are combined with AND. A match needs the same value, another id, and
        // either the offline channel or the online channel with a bank status other than TF.
        return TmcDataServiceHelper.exists("lc_lettercredit", new QFilter[]{filter, offline.or(online)});
    }

    public static boolean isHaveArrival(DynamicObject letterCredit) {
        // A null credit returns false without a query.
        return letterCredit != null
                && TmcDataServiceHelper.exists("lc_arrival", new QFilter[]{new QFilter("lettercredit", "=", letterCredit.getLong("id"))});
    }

    public static DynamicObject[] queryArrivalInfo(DynamicObject letterCredit) {
        // A null credit yields an empty array.
        if (letterCredit == null) {
            return new DynamicObject[0];
        }
        return TmcDataServiceHelper.load("lc_arrival", "id,arrivalamount",
                new QFilter[]{new QFilter("lettercredit", "=", letterCredit.getLong("id"))});
    }

    /**
     * 受益人组织是否启用企业收证（审核时生成收证处理）
     */
    public static boolean checkRecCompCredit(DynamicObject letterCredit, Long benefiterOrgId) {
        // Reads the reccompcredit switch of the letter-of-credit application for the beneficiary
        // organisation.
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), benefiterOrgId, "reccompcredit");
    }

    /**
     * 到单是否已生成付款处理单
     */
    public static boolean checkPushPaybill(Long arrivalId, String arrivalNo) {
        // Two sources are checked: conversion-tracking targets of type cas_paybill, and payment
        // bills whose sourcebillid equals the arrival id.
        Set<Long> targets = BFTrackerServiceHelper.findTargetBills("lc_arrival", new Long[]{arrivalId}).get("cas_paybill");
        return EmptyUtil.isNoEmpty(targets)
                || TmcDataServiceHelper.exists("cas_paybill", new QFilter[]{new QFilter("sourcebillid", "=", arrivalId)});
    }

    /**
     * 上游收证已闭卷时返回其单据编号，否则返回空串
     */
    public static String getIsCloseCreditStatus(DynamicObject receipt) {
        if (receipt == null) {
            return "";
        }
        // Reloads from the database, so the stored status is read, not the caller's copy.
        DynamicObject dbReceipt = TmcDataServiceHelper.loadSingle("lc_receipt", "billno,creditstatus",
                new QFilter[]{new QFilter("id", "=", receipt.getLong("id"))});
        if (dbReceipt != null && LetterCreditStatusEnum.DONE_CLOSE.getValue().equals(dbReceipt.getString("creditstatus"))) {
            return dbReceipt.getString("billno");
        }
        return "";
    }

    /**
     * 信用证授信占用信息，占用金额 = 授信金额 - 已兑付折算金额
     */
    public static CreditLimitUseBean getCreditLimitUseInfo(DynamicObject letterCredit, DynamicObject srcBill, BigDecimal doneAmt) {
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setSourceType(letterCredit.getDataEntityType().getName());
        bean.setPkId(letterCredit.getLong("id"));
        // A null source bill leaves the source id null.
        bean.setSourceBillId(srcBill == null ? null : srcBill.getLong("id"));
        DynamicObject creditType = letterCredit.getDynamicObject("credittype");
        DynamicObject limitType = creditType == null ? null : creditType.getDynamicObject("creditlimittype");
        // The credit type id is set only when both the credit type and its limit type exist.
        if (limitType != null) {
            bean.setCreditTypeId(limitType.getLong("id"));
        }
        // Org, currency and credit limit must be set on the credit. For example, credit amount 500
        // and done amount 120 give 380; a null done amount counts as zero.
        bean.setOrgId(letterCredit.getDynamicObject("org").getLong("id"));
        bean.setCurrencyId(letterCredit.getDynamicObject("currency").getLong("id"));
        bean.setCreditLimitId(letterCredit.getDynamicObject("creditlimit").getLong("id"));
        bean.setBizAmt(letterCredit.getBigDecimal("creditamount").subtract(doneAmt == null ? BigDecimal.ZERO : doneAmt));
        return bean;
    }

    /**
     * 占用信用证授信额度；有授信担保比例时按比例占用
     */
    public static void autoUseCreditLimit(DynamicObject letterCredit, boolean preOccupy, boolean reOccupy, BigDecimal guaranteeRatio) {
        CreditLimitUseBean bean = getCreditLimitUseInfo(letterCredit, null, BigDecimal.ZERO);
        bean.setCreditLimitNo(letterCredit.getDynamicObject("creditlimit").getString("number"));
        bean.setPreOccupy(preOccupy);
        // With a ratio, the amount used is credit amount × ratio / 100, rounded half up to the
        // currency precision; for example, 1000 at 30 gives 300.00 with two decimals. Without a
        // ratio, the full credit amount from getCreditLimitUseInfo is used.
        if (EmptyUtil.isNoEmpty(guaranteeRatio)) {
            bean.setBizAmt(letterCredit.getBigDecimal("creditamount").multiply(guaranteeRatio)
                    .divide(HUNDRED, getAmtprecision(letterCredit.getDynamicObject("currency")), RoundingMode.HALF_UP));
        }
        CreditLimitServiceHelper.autoUseCreditLimit(bean);
    }

    /**
     * 保存时补全付款处理单分录：来源为付款处理单时登记来源单，分录创建时间为空时取当前时间；
     * 暂存单据按授信金额预占授信额度（提交时取消后正式占用），未选授信额度时释放预占
     */
    public static void letterCreditSaveProcess(DynamicObject letterCredit, Map<String, ?> opVariables) {
        // 首次保存时释放申请单上占用的额度，与首次提交相同
        DynamicObject applyBill = TmcDataServiceHelper.loadSingle("lc_bizapply", "billno,currency,creditlimit,amount,amountscaleupper,creditgratio",
                new QFilter("billno", "=", letterCredit.getString("creditapplyno")).toArray());
        // A first save is recognised by the credit not yet existing in the database, so this must
        // run before the credit is persisted. The application's limit is returned using its amount
        // including the upper percentage.
        if (EmptyUtil.isNoEmpty(applyBill) && EmptyUtil.isNoEmpty(applyBill.getDynamicObject("creditlimit"))
                && !TmcDataServiceHelper.exists(letterCredit.getDataEntityType().getName(), new QFilter("id", "=", letterCredit.getLong("id")).toArray())) {
            CreditLimitServiceHelper.returnCreditLimit(letterCredit, applyBill, true, getAmount(applyBill), null, true, letterCredit.getDate("bizdate"));
        }
        String billStatus = letterCredit.getString("billstatus");
        // Only unsaved or saved-status bills pre-occupy; once submitted, this branch is skipped.
        // Clearing the credit limit releases any earlier pre-occupation.
        if (EmptyUtil.isEmpty(billStatus) || BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            if (EmptyUtil.isNoEmpty(letterCredit.getDynamicObject("creditlimit"))) {
                autoUseCreditLimit(letterCredit, true, false, null);
            } else {
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, true);
            }
        }
        DynamicObjectCollection billEntry = letterCredit.getDynamicObjectCollection("billentry");
        long srcBillId = letterCredit.getLong("srcbillid");
        // The source payment bill is added as a row only if no row already carries the same bill
        // id.
        if ("cas_paybill".equals(letterCredit.getString("sourcebilltype")) && srcBillId != 0L
                && billEntry.stream().noneMatch(r -> r.getLong("e_billid") == srcBillId)) {
            DynamicObject row = billEntry.addNew();
            row.set("e_billtype", "cas_paybill");
            row.set("e_billid", srcBillId);
        }
        // Existing create times are kept; only blank ones get the current time.
        for (DynamicObject row : billEntry) {
            if (row.getDate("e_createtime") == null) {
                row.set("e_createtime", DateUtils.getCurrentTime());
            }
        }
    }

    public static void setIsSurety(DynamicObject letterCredit) {
        // The flag is true exactly when surety rows exist; it is set in memory only.
        letterCredit.set("issurety", !letterCredit.getDynamicObjectCollection("entry_surety").isEmpty());
    }

    /**
     * 信用证状态同步到保证金：闭卷后解除与保证金的关联，其他状态重新建立关联
     */
    public static void updateSuretyStatus(DynamicObject letterCredit, String creditStatus) {
        // Credits without surety rows make no service call.
        if (letterCredit.getDynamicObjectCollection("entry_surety").isEmpty()) {
            return;
        }
        DynamicObject[] bills = new DynamicObject[]{letterCredit};
        if (LetterCreditStatusEnum.DONE_CLOSE.getValue().equals(creditStatus)) {
            // Both branches dispatch to suretyService in fbd; generate also receives the entity
            // name.
            DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "cancelLink", new Object[]{bills});
        } else {
            DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "generate",
                    new Object[]{bills, letterCredit.getDataEntityType().getName()});
        }
    }

    /**
     * 回填总/补子证：在分录引用的其他母证/子证上登记相同的母证、子证
     */
    public static void writeBackMotherChildCredit(DynamicObject letterCredit) {
        dealMotherChildCredit(letterCredit, false);
    }

    /**
     * 取消回填总/补子证：删除其他母证/子证上登记的相同母证、子证
     */
    public static void cancelWriteBackMotherChildCredit(DynamicObject letterCredit) {
        dealMotherChildCredit(letterCredit, true);
    }

    /**
     * Mirrors each backcredit row onto the other credits it names, and only when isbackcredit is
     * set. For example, credit 10 with a row mother 10, child 20 affects only credit 20. That
     * credit gains a row 10/20 if it has none, or loses all such rows on cancel.
     */
    private static void dealMotherChildCredit(DynamicObject letterCredit, boolean isCancel) {
        if (!letterCredit.getBoolean("isbackcredit")) {
            return;
        }
        Long selfId = letterCredit.getLong("id");
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        for (DynamicObject row : letterCredit.getDynamicObjectCollection("entry_backcredit")) {
            long motherId = getRefId(row, "b_mothercredit");
            long childId = getRefId(row, "b_childcredit");
            Set<Long> others = new HashSet<>(Arrays.asList(motherId, childId));
            // The credit itself and empty references (0) are dropped, so a row naming only this
            // credit changes nothing.
            others.remove(selfId);
            others.remove(0L);
            if (others.isEmpty()) {
                continue;
            }
            for (DynamicObject other : TmcDataServiceHelper.load("lc_lettercredit", "id,entry_backcredit",
                    new QFilter[]{new QFilter("id", "in", others)})) {
                // Reuses the instance when an earlier row already loaded this credit, so several
                // edits to one credit add up and it is saved once.
                DynamicObject target = changed.computeIfAbsent(other.getLong("id"), k -> other);
                DynamicObjectCollection rows = target.getDynamicObjectCollection("entry_backcredit");
                Predicate<DynamicObject> samePair = r -> getRefId(r, "b_mothercredit") == motherId
                        && getRefId(r, "b_childcredit") == childId;
                boolean exists = rows.stream().anyMatch(samePair);
                if (isCancel && exists) {
                    rows.removeIf(samePair);
                } else if (!isCancel && !exists) {
                    DynamicObject newRow = rows.addNew();
                    // Zero ids stand for empty references and are stored back as null.
                    newRow.set("b_mothercredit", motherId == 0L ? null : motherId);
                    newRow.set("b_childcredit", childId == 0L ? null : childId);
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
    }

    private static long getRefId(DynamicObject row, String refField) {
        DynamicObject ref = row.getDynamicObject(refField);
        // Returns 0 for an empty reference; callers treat 0 as no credit.
        return ref == null ? 0L : ref.getLong("id");
    }

    /**
     * 删除信用证的授信占用记录
     */
    public static void deleteCreditUse(String entityName, Long letterCreditId) {
        // There is nothing to release when no credit-use record exists for the id.
        if (CreditLimitServiceHelper.getCreditUseBill(letterCreditId, entityName) == null) {
            return;
        }
        DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(letterCreditId, entityName);
        if (letterCredit != null) {
            CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, true);
        }
    }

    /**
     * 删除目标单与源单类型的关联关系，保留与 keepSrcId 的关联（为0时全部删除）
     */
    public static void deleteBotpRation(String targetEntity, Long targetId, String srcEntity, Long keepSrcId) {
        Set<Long> removed = new HashSet<>();
        DynamicObject source = TmcBotpHelper.getSourceBill(targetEntity, targetId, srcEntity);
        // Deletes one link per pass and then fetches again. removed.add returns false when the
        // same source comes back, which ends the loop instead of spinning.
        while (source != null && removed.add(source.getLong("id"))) {
            TmcBotpHelper.deleteRation(targetEntity, source.getLong("id"), targetId);
            source = TmcBotpHelper.getSourceBill(targetEntity, targetId, srcEntity);
        }
        // The null check runs before unboxing for the zero comparison. The kept link is re-created
        // only if it existed. For example, sources 5 and 7 with keep 7 end with only 7 linked, and
        // keep 9 ends with no link.
        if (keepSrcId != null && keepSrcId != 0L && removed.contains(keepSrcId)) {
            TmcBotpHelper.saveRelation(srcEntity, keepSrcId, targetEntity, targetId);
        }
    }

    /**
     * 清除到单超额预警信息
     */
    public static void dealExceed(DynamicObject arrival) {
        // Clears the fields in memory only; the caller saves.
        arrival.set("exceedreson", null);
        arrival.set("exceeduser", null);
        arrival.set("exceedtime", null);
    }

    public static void updateLetterArr(String lcEntity, Map<Long, BigDecimal> deltaByLcId) {
        // The same update, without any payment due dates.
        updateLetterArr(lcEntity, deltaByLcId, Collections.emptyMap());
    }

    /**
     * 累计信用证到单金额并重算未到单金额；议付信用证记录到单的付款到期日
     */
    public static void updateLetterArr(String lcEntity, Map<Long, BigDecimal> deltaByLcId, Map<Long, Date> dateByLcId) {
        if (deltaByLcId.isEmpty()) {
            return;
        }
        DynamicObject[] letterCredits = TmcDataServiceHelper.load(lcEntity,
                "id,amount,amountscaleupper,currency,totalarramount,notarramount",
                new QFilter[]{new QFilter("id", "in", deltaByLcId.keySet())});
        for (DynamicObject letterCredit : letterCredits) {
            Long id = letterCredit.getLong("id");
            // Adds the delta to the stored total, so a negative delta lowers it; ids that are not
            // found are skipped without error.
            BigDecimal total = letterCredit.getBigDecimal("totalarramount").add(deltaByLcId.get(id));
            letterCredit.set("totalarramount", total);
            // Only the full amount is rounded to the currency precision. For example, amount 1000
            // with upper 10 and two decimals, and a total of 300 plus delta 200, give a
            // not-arrived amount of 1100.00 − 500 = 600.00.
            BigDecimal amount = getAmount(letterCredit)
                    .setScale(getAmtprecision(letterCredit.getDynamicObject("currency")), RoundingMode.HALF_UP);
            letterCredit.set("notarramount", amount.subtract(total));
            if (dateByLcId.containsKey(id)) {
                // Only credits present in the date map get a new end pay date.
                letterCredit.set("endpaydate", dateByLcId.get(id));
            }
        }
        SaveServiceHelper.save(letterCredits);
    }

    /**
     * 拒付到单确认时按到单折算金额占用信用证授信，取消确认时释放
     */
    public static void updateLetterCreditLimit(String lcEntity, Long lcId, DynamicObject arrival, Boolean occupy) {
        DynamicObject letterCredit = TmcDataServiceHelper.loadSingle(lcEntity,
                "id,org,currency,credittype,creditlimit,creditamount,amount,amountscaleupper",
                new QFilter[]{new QFilter("id", "=", lcId)});
        if (letterCredit == null || EmptyUtil.isEmpty(letterCredit.getDynamicObject("creditlimit"))) {
            return;
        }
        if (!occupy) {
            // Release uses the arrival's own use record, not the credit's.
            CreditLimitServiceHelper.cancelCreditLimit(arrival, null, true);
            return;
        }
        BigDecimal amount = getAmount(letterCredit);
        // A zero credit amount would make the division below throw, so nothing is occupied.
        if (amount.signum() == 0) {
            return;
        }
        // This is the arrival's share of the credit amount, rounded down to the currency
        // precision. For example, arrival 250 on a 1000 credit with credit amount 800 gives 250 ×
        // 800 / 1000 = 200.00.
        BigDecimal useAmt = arrival.getBigDecimal("arrivalamount").multiply(letterCredit.getBigDecimal("creditamount"))
                .divide(amount, getAmtprecision(letterCredit.getDynamicObject("currency")), RoundingMode.DOWN);
        // Starts from the credit's bean, with the credit as source bill, then switches type and id
        // to the arrival so the use record belongs to the arrival.
        CreditLimitUseBean bean = getCreditLimitUseInfo(letterCredit, letterCredit, BigDecimal.ZERO);
        bean.setSourceType(arrival.getDataEntityType().getName());
        bean.setPkId(arrival.getLong("id"));
        bean.setBizAmt(useAmt);
        bean.setCreditLimitNo(letterCredit.getDynamicObject("creditlimit").getString("number"));
        bean.setPreOccupy(false);
        CreditLimitServiceHelper.autoUseCreditLimit(bean);
        // Occupies without pre-occupation, then confirms at once with the current time.
        CreditLimitServiceHelper.confirmCreditLimit(arrival, null, false, DateUtils.getCurrentTime());
    }
}
