/*
 * Checks each arrival bill before its payment confirmation is cancelled, adding an error to the
 * entity for each broken rule without stopping, so one bill can collect several messages. validate
 * reads the fields listed in getSelector, plus the org-level paymethod parameter looked up through
 * the bill's org id.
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
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;

/**
 * @Description: 取消付款确认校验器
 */
public class UnPayConfigConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The org field feeds the parameter lookup; the rest feed the status, init and channel
        // checks.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("arrivalstatus");
        selector.add("ispayconfig");
        selector.add("org");
        selector.add("arrivalno");
        selector.add("isinit");
        selector.add("tradechannel");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject arrivalBill = dataEntity.getDataEntity();

            // 参数为到单关联付款单时，不能基于到单直接取消付款确认
            String payMethod = LcParameterHelper.getAppStringParameter(arrivalBill.getDynamicObject("org").getLong("id"), "paymethod");
            // A DISABLE paymethod does not end checking here, unlike in the receipt-side cancel
            // validator; the remaining rules still add their own messages.
            if (BaseEnableEnum.DISABLE.getValue().equals(payMethod)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("参数选择为“到单关联付款单”，不能基于到单直接做取消付款确认。", "UnPayConfigConfirmValidator_2", "tmc-lc-business"));
            }

            // 到单单据状态为已审核
            String billStatus = arrivalBill.getString("billstatus");
            // 到单状态为到单已确认或到单已付款
            String arrivalStatus = arrivalBill.getString("arrivalstatus");
            // 到单付款确认为是
            boolean isPayConfig = arrivalBill.getBoolean("ispayconfig");

            // One message covers three conditions: the bill is not audited, it is still in the
            // arrival-register status, or ispayconfig is false. Any one of them fails the bill.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || ArrivalStatusEnum.ARRIVAL_REGISTER.getValue().equals(arrivalStatus) || !isPayConfig) {
                addErrorMessage(dataEntity, ResManager.loadKDString("只有【单据状态为已审核且到单状态为到单已确认或到单已付款】且到单付款确认明细不为空，才可发起取消付款确认。", "UnPayConfigConfirmValidator_1", "tmc-lc-business"));
            }

            // 初始化单据不能取消付款确认
            if (arrivalBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的到单单据，不允许取消付款确认。", "UnPayConfigConfirmValidator_0", "tmc-lc-business"));
            }

            // 银企直连渠道不允许取消付款确认
            if (TradeChannelEnum.ONLINE.getValue().equals(arrivalBill.getString("tradechannel"))) {
                // Bills whose tradechannel equals the ONLINE value are rejected even when every
                // other check passes.
                addErrorMessage(dataEntity, ResManager.loadKDString("银企直联的到单单据，不允许取消付款确认。", "UnPayConfigConfirmValidator_3", "tmc-lc-business"));
            }
        }
    }
}
