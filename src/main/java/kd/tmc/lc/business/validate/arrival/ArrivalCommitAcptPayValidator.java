/*
 * Validates arrival bills before the accept-and-pay submission over the bank direct-connect
 * channel. Each bill is checked on its own against several independent rules, and each failed rule
 * adds one error. Unlike the acceptance submission checks, it tests bebankstatus rather than
 * acceptbebankstatus for a repeat submission. It also requires the confirmed arrival status and
 * demands that acceptbebankstatus holds the TS value.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.List;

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
 * 到单提交承兑兑付校验
 */
public class ArrivalCommitAcptPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("arrivalway");
        selector.add("arrivalstatus");
        selector.add("acceptbebankstatus");
        selector.add("org");
        selector.add("arrivalbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject arrival = extData.getDataEntity();
            // 单据状态为已审核、交易渠道为银企直联
            if (!BillStatusEnum.isAudit(arrival.getString("billstatus")) || !TradeChannelEnum.ONLINE.getValue().equals(arrival.getString("tradechannel"))) {
                // Several messages reuse resource keys named after the acceptance validator, so
                // editing one of those texts changes the message in both validators.
                this.addErrorMessage(extData, ResManager.loadKDString("请选择已审核且交易渠道是银企直联的单据。", "ArrivalCommitAcceptValidator_1", "tmc-lc-business", new Object[]{}));
            }
            // 交易状态为待处理
            if (EmptyUtil.isNoEmpty(arrival.getString("bebankstatus"))) {
                // This field is separate from acceptbebankstatus, which the TS rule below requires
                // to be filled, so the two are not interchangeable here.
                this.addErrorMessage(extData, ResManager.loadKDString("单据已提交银企直联，不能重复提交。", "ArrivalCommitAcceptValidator_3", "tmc-lc-business", new Object[]{}));
            }
            // 到单处理方式为承兑
            if (!ArrivalWayEnum.isAccept(arrival.getString("arrivalway"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择到单处理方式为承兑的单据。", "ArrivalCommitAcceptValidator_4", "tmc-lc-business", new Object[]{}));
            }
            // 到单状态为到单已确认
            if (!ArrivalStatusEnum.isArrivalConfirm(arrival.getString("arrivalstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择到单状态为到单已确认的单据。", "ArrivalCommitAcptPayValidator_1", "tmc-lc-business", new Object[]{}));
            }
            // 承兑直联提交状态:交易成功
            if (!BeBillStatusEnum.isTS(arrival.getString("acceptbebankstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择承兑直联提交状态为交易成功的单据。", "ArrivalCommitAcptPayValidator_2", "tmc-lc-business", new Object[]{}));
            }
            // The lookup comes after all status checks and runs whatever their result, so a bill
            // with no direct-connect setting reports that on top of any status errors.
            DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSetForArrival(arrival);
            if (EmptyUtil.isEmpty(directConnSet)) {
                this.addErrorMessage(extData, ResManager.loadKDString("单据%s不支持提交银企直联。", "ArrivalCommitAcceptValidator_5", "tmc-lc-business", new Object[]{arrival.getString("billno")}));
            }
        }
    }
}
