/*
 * Checks, before confirmation, that each selected bill has an audited bill status and the
 * arrival-registered arrival status, adding an error to the bill for each rule it fails.
 * getSelector adds the fields these checks read to the inherited selection so that they are loaded
 * with the bill.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;

/**
 * 到单单据自动确认校验
 */
public class ArrivalBillAutoConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> sic = super.getSelector();
        sic.add("arrivalstatus");
        sic.add("configtime");
        sic.add("lettercredit");
        sic.add("arrivalamount");
        sic.add("endpaydate");
        sic.add("billstatus");
        sic.add("arrivalstatus");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject info = data.getDataEntity();

            // The two checks are independent and the loop never stops early, so a bill that fails
            // both rules gets two messages.
            if(!BillStatusEnum.isAudit(info.getString("billstatus"))){
                this.addErrorMessage(data, ResManager.loadKDString("只有单据状态为已审核，才可以进行确认。",
                    "ArrivalBillAutoConfirmValidator_0", "tmc-lc-business"));
            }
            if(!ArrivalStatusEnum.isArrivalRegister(info.getString("arrivalstatus"))){
                this.addErrorMessage(data, ResManager.loadKDString("只有到单状态为到单已登记，才可以进行确认。",
                    "ArrivalBillAutoConfirmValidator_1", "tmc-lc-business"));
            }
        }
    }
}
