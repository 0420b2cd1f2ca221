/*
 * Blocks un-auditing of arrival bills unless each bill passes a status rule, an origin rule and,
 * for the online channel, a bank-status rule. getSelector extends the base field list with the
 * fields that the later checks read. validate walks every bill and adds one error per failed rule
 * instead of stopping, so a bill can collect several messages. It then passes the bill to
 * validateOnlineScene, which uses opetype to decide which bank-status field settles the question.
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
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * 到单单据反审核校验器
 */
public class ArrivalBillUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Each name added here matches a key read through getString or getBoolean below, so a new
        // check that reads another field should also be listed here.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("arrivalstatus");
        selector.add("arrivalno");
        selector.add("isinit");
        selector.add("tradechannel");
        selector.add("opetype");
        selector.add("acceptbebankstatus");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject arrivalBill = dataEntity.getDataEntity();
            String billStatus = arrivalBill.getString("billstatus");
            String arrivalStatus = arrivalBill.getString("arrivalstatus");
            // Both conditions must hold together: an audited bill whose arrival status is anything
            // but registered, for example confirmed, still gets this error.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !ArrivalStatusEnum.ARRIVAL_REGISTER.getValue().equals(arrivalStatus)) {
                // 单据状态必须为已审核&到单状态必须为到单已登记才能反审核。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态必须为已审核&到单状态必须为到单已登记才能反审核。", "ArrivalBillUnAuditValidator_0", "tmc-lc-business", new Object[0]));
            }
            // This rule is checked apart from the status rule, so one bill can collect both
            // errors.
            if (arrivalBill.getBoolean("isinit")) {
                // 初始化生成的到单单据，不允许反审核。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的到单单据，不允许反审核。", "ArrivalBillUnAuditValidator_1", "tmc-lc-business", new Object[0]));
            }
            // 线上场景反审核校验
            validateOnlineScene(dataEntity, arrivalBill);
        }
    }

    private void validateOnlineScene(ExtendedDataEntity extData, DynamicObject arrivalBill) {
        // Bills on any channel other than online return here and skip the bank-status rules
        // entirely.
        if (!TradeChannelEnum.ONLINE.getValue().equals(arrivalBill.getString("tradechannel")))
            return;
        String opeType = arrivalBill.getString("opetype");
        String beStat = arrivalBill.getString("bebankstatus");
        // opetype selects which bank status decides the result; a value other than the three cases
        // adds no error.
        switch (opeType) {
            case "accept":
                String acceptBeStat = arrivalBill.getString("acceptbebankstatus");
                // An empty acceptance status passes, and a non-empty one passes only if it equals
                // the TF value, which the message ties to a failed acceptance.
                if (EmptyUtil.isNoEmpty(acceptBeStat) && !BeBillStatusEnum.TF.getValue().equals(acceptBeStat)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择承兑失败的单据进行反审核。", "ArrivalBillUnAuditValidator_2", "tmc-lc-business", new Object[0]));
                }
                break;
            case "payment":
                // This reuses the variable declared in the accept case, because all switch cases
                // share one scope. It is reassigned here since that earlier assignment does not
                // run for payment.
                acceptBeStat = arrivalBill.getString("acceptbebankstatus");
                if (BeBillStatusEnum.TS.getValue().equals(acceptBeStat)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("单据已承兑成功，不允许反审核。", "ArrivalBillUnAuditValidator_3", "tmc-lc-business", new Object[0]));
                }
                // The payment status is judged only when no acceptance status exists. For example,
                // an empty acceptbebankstatus with bebankstatus set to anything other than TF
                // gives the payment-failure error, while both empty gives none.
                if (EmptyUtil.isEmpty(acceptBeStat) && EmptyUtil.isNoEmpty(beStat) && !BeBillStatusEnum.TF.getValue().equals(beStat)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择付款失败的单据进行反审核。", "ArrivalBillUnAuditValidator_4", "tmc-lc-business", new Object[0]));
                }
                break;
            case "protest":
                // This has the same shape as the accept rule but reads bebankstatus: an empty
                // value or TF passes.
                if (EmptyUtil.isNoEmpty(beStat) && !BeBillStatusEnum.TF.getValue().equals(beStat)) {
                    this.addErrorMessage(extData, ResManager.loadKDString("请选择拒付失败的单据进行反审核。", "ArrivalBillUnAuditValidator_5", "tmc-lc-business", new Object[0]));
                }
                break;
        }
    }
}
