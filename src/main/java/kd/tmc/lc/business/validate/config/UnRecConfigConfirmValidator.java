/*
 * Checks each presentation bill before its receipt confirmation is cancelled, adding error
 * messages to the entity. The org-level recmethod parameter is checked first. Past it, the audit
 * state, present status and confirmation flag, the upstream credit's closed status, the forfaiting
 * link and the init flag are each tested independently, so one bill may collect several messages.
 */
package kd.tmc.lc.business.validate.config;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * @Description: 取消收款确认校验
 */
public class UnRecConfigConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The presentation bill is read through the fields arrivalstatus and ispayconfig, which
        // validate treats as its present status and receipt-confirmed flag.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("arrivalstatus");
        selector.add("ispayconfig");
        selector.add("org");
        selector.add("lettercredit");
        selector.add("isforfaiting");
        selector.add("arrivalno");
        selector.add("isinit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Each entity is checked on its own, including its own org's parameter lookup, so bills
        // from different orgs in one batch can get different outcomes.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject presentBill = dataEntity.getDataEntity();

            // 参数为交单关联收款单时，不能基于交单直接取消收款确认
            String recMethod = LcParameterHelper.getAppStringParameter(presentBill.getDynamicObject("org").getLong("id"), "recmethod");
            // On the DISABLE value of recmethod no further checks run on this bill.
            if (BaseEnableEnum.DISABLE.getValue().equals(recMethod)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("参数选择为“交单关联收款单”，不能基于交单直接做取消收款确认。", "UnRecConfigConfirmValidator_2", "tmc-lc-business"));
                continue;
            }

            // 交单单据状态为已审核
            String billStatus = presentBill.getString("billstatus");
            // 交单状态为交单已确认或交单已收款
            String presentStatus = presentBill.getString("arrivalstatus");
            // 交单收款确认为是
            boolean isRecConfig = presentBill.getBoolean("ispayconfig");

            // Fails if the bill is not audited, is still in the present-register status, or its
            // confirmation flag is false.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || PresentStatusEnum.PRESENT_REGISTER.getValue().equals(presentStatus) || !isRecConfig) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有【单据状态为已审核&交单状态为交单已确认或交单已收款】且交单收款明细不为空，才可发起取消收款确认。", "UnRecConfigConfirmValidator_1", "tmc-lc-business"));
            }

            // 上游收证信用状态为已闭卷时，不允许取消收款确认
            DynamicObject letterCredit = presentBill.getDynamicObject("lettercredit");
            // The helper returns a credit bill number from the linked letter of credit. Any
            // non-empty value fails the bill and is placed into the message's %s.
            String creditBillNo = LetterCreditHelper.getIsCloseCreditStatus(letterCredit);
            if (!"".equals(creditBillNo)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("上游收证处理:%s信用状态为“已闭卷”，不允许取消收款确认。", "UnRecConfigConfirmValidator_3", "tmc-lc-business"), creditBillNo));
            }

            // 已关联福费廷的交单，不允许再做取消收款确认
            if (presentBill.getBoolean("isforfaiting")) {
                // Decided from the bill's own isforfaiting flag, with no query.
                addErrorMessage(dataEntity, ResManager.loadKDString("已经关联了福费廷的交单，不允许再做取消收款确认。", "UnRecConfigConfirmValidator_4", "tmc-lc-business"));
            }

            // 初始化单据不能取消收款确认
            if (presentBill.getBoolean("isinit")) {
                // Checked after the other rules, so an initial bill can carry this message
                // together with any of the earlier ones.
                addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的交单单据，不允许取消收款确认。", "UnRecConfigConfirmValidator_5", "tmc-lc-business"));
            }
        }
    }
}
