/*
 * Withdraws letter-of-credit applications. For each bill that has a credit limit, it cancels the
 * occupation, occupies again and confirms with bizdate. For every bill, it then releases the
 * written-back mother/child credit occupation. No payment bill write-back happens in this
 * operation.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 开证申请单-撤销操作插件（取消占用信用额度，取消回填的总/补子证占用）
 */
public class LetterCreditUnSubmitService extends AbstractTmcBizOppService {

    /**
     * Loads the credit limit, amounts, bizdate and the mother/child credit entry fields that the
     * credit helpers read from each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("creditlimit");// 授信额度表
        selector.add("bank");// 开证银行
        selector.add("currency");// 币种
        selector.add("credittype");//开证方式
        selector.add("amount");// 开证金额
        selector.add("amountscaleupper");// 开证大写金额
        selector.add("applyreason");// 申请原因
        selector.add("bizdate");// 申请日期
        selector.add("isbackcredit");//是否回填总补子
        selector.add("creditamount");//可用额度
        selector.add("backcredittype");//回填总补子方式
        selector.add("entry_backcredit");//总补子信息
        selector.add("entry_backcredit.b_mothercredit");//母证号
        selector.add("entry_backcredit.b_childcredit");//子证号
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject letterCredit : dataEntities) {
            //撤回时，如果信用额度不为空，先做一个取消占用处理
            if (EmptyUtil.isNoEmpty(letterCredit.getDynamicObject("creditlimit"))) {
                //如果已确认占用，则走反确认占用接口将额度恢复至占用状态
                CreditLimitServiceHelper.cancelCreditLimit(letterCredit, null, false);
                // Runs only after the cancel above; the confirm that follows uses the bill's
                // bizdate as its date.
                LetterCreditHelper.autoUseCreditLimit(letterCredit, false, true, null);
                CreditLimitServiceHelper.confirmCreditLimit(letterCredit, null, true, letterCredit.getDate("bizdate"));

            }
            //取消总/补子额度占用
            LetterCreditHelper.cancelWriteBackMotherChildCredit(letterCredit);
        }
    }
}
