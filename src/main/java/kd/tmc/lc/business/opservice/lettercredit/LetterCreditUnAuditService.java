/*
 * Reverses approval of letter-of-credit applications. For each bill that has a credit limit, it
 * first resets the credit-limit occupation, and for every bill it releases the mother/child credit
 * occupation written back earlier. It also gathers the bills that come from a payment bill, or
 * have no source type, and have entry rows. After the loop, the gathered bills go to
 * LetterCreditOpenHelper in one call with the UNAUDIT write-back value. getSelector lists the
 * extra fields that these steps read.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.business.opservice.helper.LetterCreditOpenHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

public class LetterCreditUnAuditService extends AbstractTmcBizOppService {
    /**
     * Extends the base field list so that the credit limit, bank, amounts, dates and the
     * mother/child credit entry fields are loaded on the bills handed to process.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("creditlimit");// 授信额度表
        selector.add("bank");// 开证银行
        selector.add("currency");// 币种
        selector.add("credittype");//开证方式
        selector.add("amount");// 开证金额
        selector.add("amountscaleupper");// 开证大写金额
        selector.add("applyreason");// 申请原因
        selector.add("creditapplyno");// 申请书编号
        selector.add("biztype");// 业务类型
        selector.add("bizdate");// 申请日期
        selector.add("isbackcredit");//是否回填总补子
        selector.add("backcredittype");//回填总补子方式
        selector.add("entry_backcredit");//总补子信息
        selector.add("entry_surety");//担保信息
        selector.add("creditamount");//可用额度
        selector.add("entry_backcredit.b_mothercredit");//母证号
        selector.add("entry_backcredit.b_childcredit");//子证号
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> letterOpenLists = new ArrayList<>(dataEntities.length);
        for (DynamicObject letterCredit : dataEntities) {
            //反审核时，如果信用额度不为空，先做一个取消占用处理
            if (EmptyUtil.isNoEmpty(letterCredit.getDynamicObject("creditlimit"))) {
                //如果已确认占用，则走反确认占用接口将额度恢复至占用状态
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
                // After the cancel above, the limit is occupied again and then confirmed, dated by
                // the bill's bizdate. This three-step order runs only for bills whose creditlimit
                // is set.
                LetterCreditHelper.autoUseCreditLimit(letterCredit, false, true, null);
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, true, letterCredit.getDate("bizdate"));
            }
            //取消总/补子额度占用
            LetterCreditHelper.cancelWriteBackMotherChildCredit(letterCredit);
            String sourceBillType = letterCredit.getString("sourcebilltype");
            // Example: a source type of cas_paybill or a blank one qualifies, and any other type
            // is skipped. A qualifying bill is still collected only if it has at least one
            // billentry row.
            if ("cas_paybill".equals(sourceBillType) || !EmptyUtil.isNoEmpty(sourceBillType)) {
                DynamicObjectCollection entrys = letterCredit.getDynamicObjectCollection("billentry");
                if (!EmptyUtil.isEmpty(entrys)) {
                    letterOpenLists.add(letterCredit);
                }
            }
        }
        //当源头单据为付款单时，需反写付款申请单
        LetterCreditOpenHelper.letterCreditWriteBackPay(letterOpenLists, PayBillWriteBackOperateEnum.UNAUDIT.getValue());
    }
}
