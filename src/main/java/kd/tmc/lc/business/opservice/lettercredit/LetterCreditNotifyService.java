/*
 * Sends one message-center notice per selected letter of credit to its business contact, asking
 * that the arrival document be registered. getSelector adds the credit number and contact fields
 * that process reads. process then builds a tagged message with a localized title and body,
 * attaches a link to the arrival form that carries the credit's id, and sends it to that single
 * user.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * description: 向业务联系人发送信用证到单登记通知
 */
public class LetterCreditNotifyService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The two added fields are the only ones process reads from each entity besides its
        // primary key.
        List<String> selector = super.getSelector();
        selector.add("creditno");
        selector.add("bizcontactor");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject letterCredit : dataEntities) {
            DynamicObject bizContactor = letterCredit.getDynamicObject("bizcontactor");
            // getPkValue is called on the contact directly, so each credit is expected to carry a
            // business contact.
            Long userId = (Long) bizContactor.getPkValue();

            MessageInfo message = new MessageInfo();
            message.setTag(ResManager.loadKDString("到单处理", "LetterCreditNotifyService_1", "tmc-lc-business", new Object[0]));
            String creditNo = letterCredit.getString("creditno");
            // The credit number fills the %s placeholder of the localized title.
            message.setTitle(String.format(ResManager.loadKDString("信用证号为%s的到单需要登记，请尽快处理。", "LetterCreditNotifyService_2", "tmc-lc-business", new Object[0]), creditNo));
            message.setContent(ResManager.loadKDString("请进入PC端“开证管理-到单处理-到单登记”菜单，或点击以下链接快速处理。", "LetterCreditNotifyService_3", "tmc-lc-business", new Object[0]));
            // The link opens the arrival form with the credit's primary key as creditId; for
            // example, id 1001 gives .../index.html?formId=lc_arrival&creditId=1001.
            message.setContentUrl(UrlService.getDomainContextUrl() + "/index.html?formId=lc_arrival" + "&creditId=" + letterCredit.getPkValue());
            // Each message goes to exactly one user, the credit's contact.
            message.setUserIds(Collections.singletonList(userId));
            message.setType("message");
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
