/*
 * Checks a received-letter-of-credit initialisation record before it is finished. First it
 * requires forward days when the credit is opened forward; failing that, it stops checking that
 * record. It rejects a credit number already used by an lc_receipt bill or by an audited
 * lc_receipt_init record. It rejects a computed amount above Constants.MAX_AMOUNT. Each
 * present-entry number must not already exist as an arrival number in lc_present or in an audited
 * initialisation record, and must not repeat within the record. Each failure is added as an error
 * message on the entity rather than thrown.
 */
package kd.tmc.lc.business.validate.init;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.LetterCreditHelper;

public class ReceiptBillFinishInitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the forward flag, forward days, amount, upper overflow scale and present entries
        // with their numbers, so that validate can read these fields.
        List<String> sic = super.getSelector();
        sic.add("isforward");//是否远期打开
        sic.add("forwarddays");//远期天数
        sic.add("amount");
        sic.add("amountscaleupper");
        sic.add("presententry");//交单信息
        sic.add("presententry.p_presentno");//交单编号
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject receiptBillInit = dataEntity.getDataEntity();
            // 校验是否远期打开
            boolean isForward = receiptBillInit.getBoolean("isforward");
            if (isForward) {
                // 远期天数
                long forwardDays = receiptBillInit.getLong("forwarddays");
                // A forward-opened record whose forward days EmptyUtil judges empty gets one
                // error. The continue then skips its credit number, amount and present number
                // checks.
                if (EmptyUtil.isEmpty(forwardDays)) {
                    String msg = ResManager.loadKDString("远期打开，远期天数不能为空。",
                            "ReceiptBillFinishInitValidator_4","tmc-lc-business", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                    continue;
                }
            }
            // 信用证号
            String creditNo = receiptBillInit.getString("creditno");
            // With an empty credit number, both duplicate checks on it are skipped.
            if (EmptyUtil.isNoEmpty(creditNo)) {

                // 1. 校验收证是否存在重复数据
                QFilter cqFilter = new QFilter("creditno", "=", creditNo);
                // Any lc_receipt bill with the same credit number counts, whatever its status.
                boolean creditExists = TmcDataServiceHelper.exists("lc_receipt", cqFilter.toArray());
                if (creditExists) {
                    String msg = ResManager.loadKDString("%s信用证号已存在数据。",
                            "ReceiptBillFinishInitValidator_0","tmc-lc-business", new Object[0]);
                    // The loaded message contains %s, which String.format fills with the credit
                    // number.
                    this.addErrorMessage(dataEntity, String.format(msg, creditNo));
                }
                // 2. 校验已审核的信用证初始化中是否存在重复的信用证号

                cqFilter = new QFilter("creditno", "=", creditNo);
                // Only audited initialisation records count as duplicates here; unaudited ones
                // with the same number do not block.
                cqFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                creditExists = TmcDataServiceHelper.exists("lc_receipt_init", cqFilter.toArray());
                if (creditExists) {
                    String msg = ResManager.loadKDString("信用证号%s有重复数据。",
                            "ReceiptBillFinishInitValidator_1","tmc-lc-business", new Object[0]);
                    this.addErrorMessage(dataEntity, String.format(msg, creditNo));
                }
            }

            // 金额校验
            BigDecimal calAmount = LetterCreditHelper.getAmount(receiptBillInit);
            // The error text describes this value as amount × (1 + upper overflow percentage),
            // compared against the largest allowed amount. The check runs even when an earlier
            // credit number error was added.
            if (calAmount.compareTo(Constants.MAX_AMOUNT) > 0) {
                String msg = ResManager.loadKDString("金额*(1+短溢装上限%)超出金额最大值范围 9,999,999,999,999.9999。",
                        "ReceiptBillFinishInitValidator_5","tmc-lc-business", new Object[0]);
                addErrorMessage(dataEntity, msg);
            }


            // 2.校验交单编号
            DynamicObjectCollection presentEntryList = receiptBillInit.getDynamicObjectCollection("presententry");
            if(!EmptyUtil.isEmpty(presentEntryList)){
                // Holds the present numbers already accepted in this record, to catch a number
                // repeated across its own entries.
                Set<String> presentNoSet=new HashSet<>(presentEntryList.size());
                for (DynamicObject presentEntry : presentEntryList) {
                    // 交单编号
                    String presentNo = presentEntry.getString("p_presentno");
                    // 校验交单中是否重复数据
                    QFilter qFilter = new QFilter("arrivalno", "=", presentNo);
                    // A present-entry number is matched against the arrival number field of
                    // lc_present bills.
                    boolean exists = TmcDataServiceHelper.exists("lc_present", qFilter.toArray());
                    if(exists){
                        String msg = ResManager.loadKDString("%s交单编号已存在数据。",
                                "ReceiptBillFinishInitValidator_2","tmc-lc-business", new Object[0]);
                        this.addErrorMessage(dataEntity, String.format(msg, presentNo));
                        // The break stops at the first failing entry, so a record gets at most one
                        // present number error.
                        break;
                    }

                    // 校验信用证初始化中是否重复数据
                    qFilter = new QFilter("presententry.p_presentno", "=", presentNo);
                    qFilter.and(new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue()));
                    exists = TmcDataServiceHelper.exists("lc_receipt_init", qFilter.toArray());
                    // For entries A, B, A, the third entry finds A in the set and raises the
                    // repeat error, even when no other record uses A.
                    if(presentNoSet.contains(presentNo) || exists){
                        String msg = ResManager.loadKDString("交单编号%s有重复数据。",
                                "ReceiptBillFinishInitValidator_3","tmc-lc-business", new Object[0]);
                        this.addErrorMessage(dataEntity, String.format(msg, presentNo));
                        break;
                    }else{
                        // A number is added only after it passes both checks, so the set holds
                        // just the accepted numbers.
                        presentNoSet.add(presentNo);
                    }

                }
            }


        }
    }
}
