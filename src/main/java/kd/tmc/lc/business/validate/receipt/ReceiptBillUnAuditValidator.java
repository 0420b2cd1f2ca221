/*
 * Blocks reverse audit of receipt bills created by initialization. Any entity whose isinit flag is
 * true gets an error, and others pass. getSelector adds isinit so the flag is loaded before
 * validate reads it.
 */
package kd.tmc.lc.business.validate.receipt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 信用证收证反审核校验器：
 *      反审核校验
 *
 */
public class ReceiptBillUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isinit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject receiptBill = dataEntity.getDataEntity();
            // Each flagged entity gets its own error, so one batch reports every initialized bill
            // in it.
            if (receiptBill.getBoolean("isinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的信用证收证单据，不允许反审核。", "ReceiptBillUnAuditValidator_0", "tmc-lc-business", new Object[0]));
            }
        }
    }
}
