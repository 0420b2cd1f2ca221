/*
 * Validates arrival bills for two operations that share this class: submitting a payment and
 * submitting an accept-and-pay. The common rules run first: the bill must be audited and online,
 * must have no bebankstatus yet, and must have a direct-connect setting. The operation number read
 * from the option variables then picks the branch. For acptpay the bill must be set for
 * acceptance, be confirmed and carry TS in its acceptance status. Any other operation number,
 * including a missing one, gets the payment rules: registered status and the payment processing
 * way.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 到单提交付款/提交兑付校验
 *  （提交付款）到单状态须为到单已登记，到单处理方式须为付款；
 * （提交兑付）到单状态须为到单已确认，到单处理方式须为承兑，且承兑直联提交状态为交易成功
 */
public class ArrivalCommitPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("tradechannel");
        selector.add("arrivalstatus");
        selector.add("bebankstatus");
        selector.add("arrivalway");
        selector.add("org");
        selector.add("arrivalbank");
        selector.add("acceptbebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject arrival = extData.getDataEntity();
            // 单据状态为已审核、交易渠道为银企直联
            if (!BillStatusEnum.isAudit(arrival.getString("billstatus")) || !TradeChannelEnum.ONLINE.getValue().equals(arrival.getString("tradechannel"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择已审核且交易渠道是银企直联的单据。", "ArrivalCommitAcceptValidator_1", "tmc-lc-business", new Object[]{}));
            }
            // 交易状态为待处理
            if (EmptyUtil.isNoEmpty(arrival.getString("bebankstatus"))) {
                // This applies to both operations, so a bill whose payment was already sent cannot
                // go through acptpay either, and a bill sent through acptpay cannot be sent as a
                // payment.
                this.addErrorMessage(extData, ResManager.loadKDString("单据已提交银企直联，不能重复提交。", "ArrivalCommitAcceptValidator_3", "tmc-lc-business", new Object[]{}));
            }
            DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSetForArrival(arrival);
            if (EmptyUtil.isEmpty(directConnSet)) {
                this.addErrorMessage(extData, ResManager.loadKDString("单据%s不支持提交银企直联。", "ArrivalCommitAcceptValidator_5", "tmc-lc-business", new Object[]{arrival.getString("billno")}));
            }
            // The option variables carry the operation number. A missing OPERATE_NUMBER gives
            // null, which fails the equals test below and takes the payment branch.
            Map<String, String> opMap = this.getOption().getVariables();
            // 提交兑付
            if ("acptpay".equals(opMap.get("OPERATE_NUMBER"))) {
                // These three acptpay rules mirror the ones in ArrivalCommitAcptPayValidator, so
                // keep the two in step when changing either.
                if (!ArrivalWayEnum.isAccept(arrival.getString("arrivalway"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择到单处理方式为承兑的单据。", "ArrivalCommitAcceptValidator_4", "tmc-lc-business", new Object[]{}));
                }
                if (!ArrivalStatusEnum.isArrivalConfirm(arrival.getString("arrivalstatus"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择到单状态为到单已确认的单据。", "ArrivalCommitAcptPayValidator_1", "tmc-lc-business", new Object[]{}));
                }
                // 承兑直联提交状态:交易成功
                if (!BeBillStatusEnum.isTS(arrival.getString("acceptbebankstatus"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择承兑直联提交状态为交易成功的单据。", "ArrivalCommitAcptPayValidator_2", "tmc-lc-business", new Object[]{}));
                }
            } else {
                // Payment requires the registered state, whereas the acptpay branch above requires
                // the confirmed state.
                if (!ArrivalStatusEnum.isArrivalRegister(arrival.getString("arrivalstatus"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择到单状态为到单已登记的单据。", "ArrivalCommitAcceptValidator_2", "tmc-lc-business", new Object[]{}));
                }
                // This uses isPayment rather than isAccept, so a bill set for acceptance cannot be
                // submitted as a plain payment.
                if (!ArrivalWayEnum.isPayment(arrival.getString("arrivalway"))) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择到单处理方式为付款的单据。", "ArrivalCommitPayValidator_1", "tmc-lc-business", new Object[]{}));
                }
            }
        }
    }
}
