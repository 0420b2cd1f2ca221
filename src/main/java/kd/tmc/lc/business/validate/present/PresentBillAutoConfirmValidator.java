/*
 * Checks bills before the confirm operation. Each bill must have a billstatus that passes
 * BillStatusEnum.isAudit and an arrivalstatus equal to PRESENT_REGISTER. Each failed condition
 * adds its own error.
 */
package kd.tmc.lc.business.validate.present;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;

public class PresentBillAutoConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds arrivalstatus and billstatus, which validate compares, together with configtime,
        // lettercredit, arrivalamount and endpaydate.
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

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject info = data.getDataEntity();
            // The two conditions are checked separately with no early exit, so a bill that is
            // neither audited nor registered collects both messages.
            if (!BillStatusEnum.isAudit(info.getString("billstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("只有单据状态为已审核，才可以进行确认。",
                        "PresentBillAutoConfirmValidator_0", "tmc-lc-business", new Object[0]));
            }
            // The enum value is compared against the field's text, so a null arrivalstatus fails
            // this check.
            if (!PresentStatusEnum.PRESENT_REGISTER.getValue().equals(info.getString("arrivalstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("只有交单状态为交单已登记，才可以进行确认。",
                        "PresentBillAutoConfirmValidator_1", "tmc-lc-business", new Object[0]));
            }

        }
    }
}
