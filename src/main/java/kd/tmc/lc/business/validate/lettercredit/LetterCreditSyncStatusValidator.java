/*
 * Lets status synchronisation run only for bills whose bank-enterprise status is one of three
 * in-progress or unconfirmed values (OS, BP, NC). Arrival bills of an accept operation type are
 * judged by their accept status field. All other bills, including non-accept arrivals, are judged
 * by the general status field.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;

/**
 * 操作状态为银企处理中、银行处理中或交易未确认时才能执行同步状态操作
 */
public class LetterCreditSyncStatusValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds both status fields and the operation type, because which status field is checked
     * depends on the bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("bebankstatus");
        selectors.add("opetype");
        selectors.add("acceptbebankstatus");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject bizBill = extData.getDataEntity();
            String entityName = bizBill.getDynamicObjectType().getName();
            // The entity name and operation type together choose the status field, so an arrival
            // bill that is not an accept checks the general status.
            if ("lc_arrival".equals(entityName) && ArrivalWayEnum.isAccept(bizBill.getString("opetype"))) {
                String beBankStatus = bizBill.getString("acceptbebankstatus");
                // An empty or unknown status matches none of the three values and adds the error.
                if (!(BeBillStatusEnum.OS.getValue().equals(beBankStatus)
                        || BeBillStatusEnum.BP.getValue().equals(beBankStatus)
                        || BeBillStatusEnum.NC.getValue().equals(beBankStatus))) {
                    this.addErrorMessage(extData,
                            ResManager.loadKDString("只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。",
                                    "LetterCreditSyncStatusValidator_0", "tmc-lc-business", new Object[0]));
                }
            } else {
                String beBankStatus = bizBill.getString("bebankstatus");
                if (!(BeBillStatusEnum.OS.getValue().equals(beBankStatus)
                        || BeBillStatusEnum.BP.getValue().equals(beBankStatus)
                        || BeBillStatusEnum.NC.getValue().equals(beBankStatus))) {
                    this.addErrorMessage(extData,
                            ResManager.loadKDString("只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。",
                                    "LetterCreditSyncStatusValidator_0", "tmc-lc-business", new Object[0]));
                }
            }

        }
    }

}
