/*
 * Auto-closes letter credits. Every entity gets the done-close credit status. Non-receipt credits
 * are also flagged closed, have any linked credit limit returned, and get their surety status
 * updated. The whole batch, receipts included, is saved once at the end.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 自动关闭服务类
 * 关闭信用证，修改信用证最新状态-已完成关闭，释放额度
 */
public class LetterCreditAutoCloseService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("isclosed");
        sic.add("creditstatus");
        sic.add("creditlimit");
        return sic;
    }

    public void process(DynamicObject[] letterCredits) throws KDException {
        for (DynamicObject letterCredit : letterCredits) {
            letterCredit.set("creditstatus", LetterCreditStatusEnum.DONE_CLOSE.getValue());
            // 判断是否回单
            if ("lc_receipt".equals(letterCredit.getDynamicObjectType().getName())) {
                continue;
            }

            letterCredit.set("isclosed", true);
            if (EmptyUtil.isNoEmpty(letterCredit.getDynamicObject("creditlimit"))) {
                // 关闭信用证，回退占用额度
                CreditLimitServiceHelper.returnCreditLimit(letterCredit, letterCredit, false, BigDecimal.ONE, (Long) letterCredit.getPkValue(), true, new Date());
            }
            LetterCreditHelper.updateSuretyStatus(letterCredit, LetterCreditStatusEnum.DONE_CLOSE.getValue());
        }
        // One save for all entities, after every per-credit change has been applied.
        SaveServiceHelper.save(letterCredits);

    }
}
