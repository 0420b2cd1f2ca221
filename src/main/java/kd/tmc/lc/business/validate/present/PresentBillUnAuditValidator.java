/*
 * Guards un-audit of presented documents. A document may be un-audited only when its bill status
 * is audited and its arrival status is PRESENT_REGISTER, and never when it was created by
 * initialization. Both checks run for every document, so an init document in the wrong status
 * receives two messages.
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

/**
 * 反审核校验器
 * 反审核 - 交单已登记才能反审核
 */
public class PresentBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("arrivalstatus");
        // arrivalno is loaded although validate below does not read it.
        sic.add("arrivalno");
        sic.add("isinit");
        return sic;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject presentBill = dataEntity.getDataEntity();
            //单据状态
            String billStatus = presentBill.getString("billstatus");
            //交单状态
            String presentStatus = presentBill.getString("arrivalstatus");
            // Both conditions must hold to pass; e.g. an audited document whose arrival status is
            // already confirmed fails the second half and is rejected.
            if ((!BillStatusEnum.AUDIT.getValue().equals(billStatus) || !PresentStatusEnum.PRESENT_REGISTER.getValue().equals(presentStatus))) {
                //单据状态必须为已审核且交单状态必须为交单已登记才能反审核。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据状态必须为已审核&交单状态必须为交单已登记才能反审核。",
                        "PresentBillUnAuditValidator_0", "tmc-lc-business"));
            }
            // Checked regardless of the status result, so this message can be added alongside the
            // previous one.
            if (presentBill.getBoolean("isinit")) {
                //初始化生成的交单单据，不允许反审核。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的交单单据，不允许反审核。",
                        "PresentBillUnAuditValidator_1", "tmc-lc-business"));
            }

        }
    }
}
