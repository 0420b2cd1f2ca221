/*
 * Decides which arrival bills may be submitted for acceptance through the bank direct-connect
 * channel. validate checks each bill against five independent conditions and records one error per
 * failure, so a bill can collect several messages. The last check looks up a direct-connect
 * setting for the bill through OnlineServiceHelper and rejects the bill when none is found.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 到单提交承兑校验
 */
public class ArrivalCommitAcceptValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("tradechannel");
        selector.add("arrivalstatus");
        selector.add("acceptbebankstatus");
        selector.add("arrivalway");
        selector.add("org");
        selector.add("arrivalbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject arrival = extData.getDataEntity();
            // An unaudited bill and a bill on a non-online channel get the same single message.
            if (!BillStatusEnum.isAudit(arrival.getString("billstatus")) || !TradeChannelEnum.ONLINE.getValue().equals(arrival.getString("tradechannel"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择已审核且交易渠道是银企直联的单据。", "ArrivalCommitAcceptValidator_1", "tmc-lc-business", new Object[]{}));
            }
            if (!ArrivalStatusEnum.isArrivalRegister(arrival.getString("arrivalstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择到单状态为到单已登记的单据。", "ArrivalCommitAcceptValidator_2", "tmc-lc-business", new Object[]{}));
            }
            // Any non-empty acceptance bank status counts as already submitted, whatever its
            // value, so even an earlier failed submission blocks a new one here.
            if (EmptyUtil.isNoEmpty(arrival.getString("acceptbebankstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("单据已提交银企直联，不能重复提交。", "ArrivalCommitAcceptValidator_3", "tmc-lc-business", new Object[]{}));
            }
            if (!ArrivalWayEnum.isAccept(arrival.getString("arrivalway"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择到单处理方式为承兑的单据。", "ArrivalCommitAcceptValidator_4", "tmc-lc-business", new Object[]{}));
            }
            // The lookup runs for every bill, even one that already failed an earlier check, and
            // the returned object is only tested for emptiness.
            DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSetForArrival(arrival);
            if(EmptyUtil.isEmpty(directConnSet)){
                // The bill number fills the %s placeholder in the message.
                this.addErrorMessage(extData, ResManager.loadKDString("单据%s不支持提交银企直联。", "ArrivalCommitAcceptValidator_5", "tmc-lc-business", new Object[]{arrival.getString("billno")}));
            }
        }
    }
}
