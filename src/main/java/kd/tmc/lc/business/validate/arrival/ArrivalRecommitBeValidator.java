/*
 * Decides whether arrival bills may be resubmitted to the bank direct connection after a failed
 * attempt. Each bill must be audited, on the online trade channel, and in the failed-transaction
 * state for the bank status that matches its operation type. getSelector adds the fields that
 * validate reads, and each failing rule adds its own message to the bill.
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
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

public class ArrivalRecommitBeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // The extra fields, including both bank status fields, are added because which one is read
        // depends on opetype.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("tradechannel");
        selector.add("opetype");
        selector.add("acceptbebankstatus");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject arrival = extData.getDataEntity();

            // 校验单据状态是否为已审核，交易渠道是否是银企直连
            if (!BillStatusEnum.isAudit(arrival.getString("billstatus"))
                    || !TradeChannelEnum.ONLINE.getValue().equals(arrival.getString("tradechannel"))) {
                // Either an unaudited bill or a channel other than online triggers this single
                // message.
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "请选择已审核且交易渠道是银企直联的单据。", "ArrivalCommitAcceptValidator_1", "tmc-lc-business"));
            }
            // 校验银企直连状态，根据所选操作方式校验
            String opeType = arrival.getString("opetype");
            // opetype picks the status to test: accept reads acceptbebankstatus, any other opetype
            // reads bebankstatus. For example, an accept bill whose acceptbebankstatus is failed
            // passes even if bebankstatus is empty.
            if ((ArrivalWayEnum.isAccept(opeType) && !BeBillStatusEnum.isTF(arrival.getString("acceptbebankstatus")))
                    || (!ArrivalWayEnum.isAccept(opeType) && !BeBillStatusEnum.isTF(arrival.getString("bebankstatus")))) {
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "请选择交易失败的单据。", "ArrivalRecommitBeValidator_1", "tmc-lc-business"));
            }
        }
    }
}
