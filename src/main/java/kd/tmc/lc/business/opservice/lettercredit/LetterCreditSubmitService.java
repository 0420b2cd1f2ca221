/*
 * Handles submitting a letter of credit and shifts credit-limit use to the bill's current limit.
 * For each bill it first makes sure there is an id and recomputes the not-arrived amount at the
 * currency's precision. It then reads the stored copy. If a stored copy with a limit exists, that
 * occupation is cancelled. If no stored copy exists, this counts as a first submit, and the limit
 * held by the linked application is returned. When the bill names a limit, that limit is then used
 * and confirmed. Entry source ids, mother and child credit write-back and the surety flag follow.
 * After the loop, all bills go to payment write-back with the submit code.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.business.opservice.helper.LetterCreditOpenHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;
import kd.tmc.lc.common.property.LetterCreditHistoryProp;

/**
 * 信用证提交操作服务
 */
public class LetterCreditSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("creditlimit");
        selector.add("bank");
        selector.add("currency");
        selector.add("credittype");
        selector.add("amount");
        selector.add("org");
        selector.add("amountscaleupper");
        selector.add("creditapplyno");
        selector.add("entrys");
        selector.add(LetterCreditHistoryProp.SOURCEENTRYID);
        selector.add("applyreason");
        selector.add("bizdate");
        selector.add("notarramount");
        selector.add("totalarramount");
        selector.add("issurety");
        selector.add("entry_surety");
        selector.add("isbackcredit");
        selector.add("backcredittype");
        selector.add("entry_backcredit");
        selector.add("entry_backcredit.b_mothercredit");
        selector.add("entry_backcredit.b_childcredit");
        selector.add("creditamount");
        selector.add("sourcebilltype");
        selector.add("srcbillid");
        selector.add("creditno");
        selector.add("benefitertype");
        selector.add("benefiterother");
        selector.add("e_createtime");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject letterCredit : dataEntities) {
            //id为空时生成新id
            if (EmptyUtil.isEmpty(letterCredit.get("id"))) {
                // A bill without an id gets a global id now, so the stored lookup and the entry
                // source ids below have a value. The lookup for a new id finds nothing, which
                // makes this a first submit.
                Long id = DBServiceHelper.genGlobalLongId();
                letterCredit.set("id", id);
            }
            BigDecimal totalArrAmount = letterCredit.getBigDecimal("totalarramount");
            BigDecimal amount = LetterCreditHelper.getAmount(letterCredit);
            //按币别精度处理金额
            DynamicObject currency = letterCredit.getDynamicObject("currency");
            // The amount is rounded half-up to the currency precision before subtracting; for
            // example, 1234.565 at precision 2 becomes 1234.57, and with 200 arrived, notarramount
            // becomes 1034.57.
            amount = amount.setScale(LetterCreditHelper.getAmtprecision(currency), RoundingMode.HALF_UP);
            letterCredit.set("notarramount", amount.subtract(totalArrAmount));

            //从库中读取已保存的单据额度
            QFilter filter = new QFilter("id", "=", letterCredit.getLong("id"));
            // Only billno and creditlimit are loaded, because only the stored limit is read.
            DynamicObject dbBill = TmcDataServiceHelper.loadSingle("lc_lettercredit", "billno,creditlimit", filter.toArray());
            //库中无数据视作第一次提交
            DynamicObject oldCreditLimit = dbBill;
            boolean firstSubmit = false;
            if (EmptyUtil.isNoEmpty(dbBill)) {
                oldCreditLimit = dbBill.getDynamicObject("creditlimit");
            }else {
                firstSubmit = true;
            }
            DynamicObject newCreditLimit = letterCredit.getDynamicObject("creditlimit");
            if (EmptyUtil.isNoEmpty(oldCreditLimit)) {
                    // Runs before the new use below, so any earlier occupation recorded for this
                    // bill is handled first.
                    CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, true);
            }
            BigDecimal creditRatio = null;
            //首次提交时释放申请单上占用的额度
            QFilter qfilter = new QFilter("billno", "=", letterCredit.getString("creditapplyno"));
            // The application is found by the number in creditapplyno.
            DynamicObject applyBill = TmcDataServiceHelper.loadSingle("lc_bizapply",
                    "billno,currency,creditlimit,amount,amountscaleupper,creditgratio", qfilter.toArray());
            // The application's limit is returned only on a first submit, and only when the
            // application exists and has a limit. In that case its credit ratio is passed to the
            // new use; otherwise the ratio stays null.
            if (firstSubmit && EmptyUtil.isNoEmpty(applyBill) && EmptyUtil.isNoEmpty(applyBill.getDynamicObject("creditlimit"))) {
                BigDecimal amt = LetterCreditHelper.getAmount(applyBill);
                CreditLimitServiceHelper.returnCreditLimit(letterCredit, applyBill, true, amt, null, true, letterCredit.getDate("bizdate"));
                creditRatio= applyBill.getBigDecimal("creditgratio");
            }
            //如果占用额度
            if (EmptyUtil.isNoEmpty(newCreditLimit)) {
                // Runs only when the bill names a limit. The use is recorded first and then
                // confirmed with the bill's business date.
                LetterCreditHelper.autoUseCreditLimit(letterCredit, false, false, creditRatio);
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, false, letterCredit.getDate("bizdate"));
            }

            //源分录id为空时以分录id填充
            for (DynamicObject entry : letterCredit.getDynamicObjectCollection("entrys")) {
                // Entries with an empty source entry id take their own id, so every entry has a
                // source id afterwards.
                if (EmptyUtil.isEmpty(entry.getLong(LetterCreditHistoryProp.SOURCEENTRYID))) {
                    entry.set(LetterCreditHistoryProp.SOURCEENTRYID, entry.getLong("id"));
                }
            }
            //处理母子证回写
            LetterCreditHelper.writeBackMotherChildCredit(letterCredit);
            LetterCreditHelper.setIsSurety(letterCredit);
        }
        LetterCreditOpenHelper.letterCreditWriteBackPay(Arrays.stream(dataEntities).collect(Collectors.toList()), PayBillWriteBackOperateEnum.SUBMIT.getValue());
    }
}
