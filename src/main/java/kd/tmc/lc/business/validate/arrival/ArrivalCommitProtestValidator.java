/*
 * Blocks arrival bills from being submitted to the bank direct connection with the refusal-to-pay
 * arrival way unless they meet five rules. getSelector adds the fields that validate reads to the
 * base field list, so they are loaded with each bill. validate checks each bill on its own and
 * does not stop at the first failure, so one bill can collect up to five separate error messages.
 * The last check looks up a direct-connection setting for the bill through OnlineServiceHelper.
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

public class ArrivalCommitProtestValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // The base selector list is extended and returned, so the base class's own fields stay
        // selected alongside the ones read below.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("tradechannel");
        selector.add("arrivalstatus");
        selector.add("bebankstatus");
        selector.add("arrivalway");
        selector.add("org");
        selector.add("arrivalbank");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Each rule below is an independent if, not else-if, so every failing rule adds its own
        // message to the same entity.
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject arrival = extData.getDataEntity();

            // 校验单据状态是否为已审核，交易渠道是否是银企直连
            if (!BillStatusEnum.isAudit(arrival.getString("billstatus"))
                    || !TradeChannelEnum.ONLINE.getValue().equals(arrival.getString("tradechannel"))) {

                // Fires when either condition fails: a bill that is audited but not on the online
                // channel is rejected, as is an online bill that is not audited.
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "请选择已审核且交易渠道是银企直联的单据。", "ArrivalCommitAcceptValidator_1", "tmc-lc-business"));
            }
            // 是否为已到单登记
            if (!ArrivalStatusEnum.isArrivalRegister(arrival.getString("arrivalstatus"))) {
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "请选择到单状态为到单已登记的单据。", "ArrivalCommitAcceptValidator_2", "tmc-lc-business"));
            }
            // 校验银企直连状态
            if (EmptyUtil.isNoEmpty(arrival.getString("bebankstatus"))) {
                // Any non-empty bank status, whatever its value, counts as already submitted, so
                // this blocks a second submission.
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "单据已提交银企直联，不能重复提交。", "ArrivalCommitAcceptValidator_3", "tmc-lc-business"));
            }
            //要拒付方式
            if (!ArrivalWayEnum.isProtest(arrival.getString("arrivalway"))) {
                // Only the refusal-to-pay arrival way is accepted here; any other arrival way is
                // rejected.
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "请选择到单处理方式为拒付的单据。", "ArrivalCommitProtestValidator_1", "tmc-lc-business"));
            }
            // An empty result means no direct-connection setting applies to this bill, and the
            // error names the bill by its billno.
            DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSetForArrival(arrival);
            if (EmptyUtil.isEmpty(directConnSet)) {
                this.addErrorMessage(extData, ResManager.loadKDString(
                        "单据%s不支持提交银企直联。", "ArrivalCommitAcceptValidator_5", "tmc-lc-business", arrival.getString("billno")));
            }

        }
    }

}
