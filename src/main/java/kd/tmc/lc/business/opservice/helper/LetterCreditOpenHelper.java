/*
 * Keeps the letter-of-credit number and status on source payment bills in step with letter
 * credits. letterCreditWriteBackPay selects the credits that come from payment bills and passes
 * them to writeBackPayInvoke. That method loads each referenced payment bill once and checks that
 * it is free or already held by the same credit. It records errors per credit and saves only when
 * no error was found.
 */
package kd.tmc.lc.business.opservice.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;

/**
 * 付款处理单开证：信用证保存、提交、反审核、删除时反写来源付款处理单的开证单号（lcbillno）和开证单状态（lcbillstatus）
 */
public class LetterCreditOpenHelper {

    private static final String PAY_BILL = "cas_paybill";

    /**
     * 反写付款处理单，错误按信用证id登记在返回结果中，有错误时不反写；UNAUDITVALIDATE 只校验
     */
    public static OperationResult writeBackPayInvoke(List<DynamicObject> letterCredits, String operate) {
        OperationResult result = new OperationResult();
        // Ids are collected from all credits first, so the payment bills load in one query.
        Set<Object> payBillIds = new HashSet<>();
        for (DynamicObject letterCredit : letterCredits) {
            letterCredit.getDynamicObjectCollection("billentry").forEach(r -> payBillIds.add(r.getLong("e_billid")));
        }
        Map<Long, DynamicObject> payBills = new HashMap<>();
        for (DynamicObject payBill : TmcDataServiceHelper.load(PAY_BILL, "id,billno,lcbillno,lcbillstatus",
                new QFilter[]{new QFilter("id", "in", payBillIds)})) {
            payBills.put((Long) payBill.getPkValue(), payBill);
        }
        // Delete clears links and ignores problems, and validate runs every check but changes
        // nothing. Submit writes status B, and any other writing operation writes status A.
        boolean isDelete = PayBillWriteBackOperateEnum.DELETE.getValue().equals(operate);
        boolean isValidate = PayBillWriteBackOperateEnum.UNAUDITVALIDATE.getValue().equals(operate);
        String lcStatus = PayBillWriteBackOperateEnum.SUBMIT.getValue().equals(operate) ? "B" : "A";
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        for (DynamicObject letterCredit : letterCredits) {
            String billNo = letterCredit.getString("billno");
            for (DynamicObject row : letterCredit.getDynamicObjectCollection("billentry")) {
                DynamicObject payBill = payBills.get(row.getLong("e_billid"));
                if (payBill == null) {
                    // A missing payment bill is an error, except on delete, where there is nothing
                    // left to clear.
                    if (!isDelete) {
                        result.addInfo(letterCredit.getPkValue(), ResManager.loadKDString("付款处理单%s不存在。",
                                "LetterCreditOpenHelper_1", "tmc-lc-business", row.getLong("e_billid")), true);
                    }
                    continue;
                }
                String holder = payBill.getString("lcbillno");
                // A payment bill held by a different credit number is left alone, and outside
                // delete this is an error. Loaded payment bills are shared and edited in place. So
                // outside validate and delete, when two credits in one batch point at the same
                // bill, the second one fails: after the first sets its number, the second sees a
                // different holder.
                if (EmptyUtil.isNoEmpty(holder) && !holder.equals(billNo)) {
                    if (!isDelete) {
                        result.addInfo(letterCredit.getPkValue(), ResManager.loadKDString("付款处理单%1$s已关联开证处理%2$s。",
                                "LetterCreditOpenHelper_2", "tmc-lc-business", payBill.getString("billno"), holder), true);
                    }
                    continue;
                }
                if (!isValidate) {
                    // Delete writes empty values. For example, submitting credit LC01 sets
                    // lcbillno to LC01 and lcbillstatus to B.
                    payBill.set("lcbillno", isDelete ? "" : billNo);
                    payBill.set("lcbillstatus", isDelete ? "" : lcStatus);
                    // Keyed by id, so a payment bill referenced by several rows is saved only
                    // once.
                    changed.put((Long) payBill.getPkValue(), payBill);
                }
            }
        }
        // A single error anywhere blocks every write-back in the batch.
        if (result.isSuccess() && !changed.isEmpty()) {
            SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        }
        return result;
    }

    /**
     * 来源为付款处理单（或无来源类型）且有关联分录的信用证反写付款处理单，失败时抛出异常
     */
    public static void letterCreditWriteBackPay(List<DynamicObject> letterCredits, String operate) {
        // 初始化信用证没有付款处理单分录
        List<DynamicObject> payLetterCredits = letterCredits.stream().filter(lc -> {
            // The property is checked first, so the collection is never read on an entity type
            // that has no billentry.
            if (!lc.getDataEntityType().getProperties().containsKey("billentry")) {
                return false;
            }
            String sourceBillType = lc.getString("sourcebilltype");
            // A blank source type is treated like a payment-bill source; credits with no rows are
            // left out.
            return (PAY_BILL.equals(sourceBillType) || EmptyUtil.isEmpty(sourceBillType))
                    && EmptyUtil.isNoEmpty(lc.getDynamicObjectCollection("billentry"));
        }).collect(Collectors.toList());
        if (payLetterCredits.isEmpty()) {
            return;
        }
        OperationResult result = writeBackPayInvoke(payLetterCredits, operate);
        // All error and validation messages are joined with spaces into one exception; nothing was
        // saved in that case.
        if (!result.isSuccess()) {
            String msg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining(" "));
            throw new KDBizException(LcBusResourceEnum.LetterCreditOpenHelper_0.loadKDString(msg));
        }
    }
}
