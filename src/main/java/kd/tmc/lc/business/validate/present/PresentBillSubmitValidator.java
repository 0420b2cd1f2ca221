/*
 * Rejects submitting a presented document whose benefiterother field is empty, with one message
 * per such document. getSelector adds that field so validate can read it.
 */
package kd.tmc.lc.business.validate.present;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交单提交校验器
 */
public class PresentBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("benefiterother");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each document is checked on its own, and a failure does not stop the loop over the
            // rest of the batch.
            DynamicObject presentBill = dataEntity.getDataEntity();
            //开证人必填
            if(EmptyUtil.isEmpty(presentBill.getString("benefiterother"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"开证人\"。",
                        "PresentBillSubmitValidator_0", "tmc-lc-business"));
            }
        }
    }
}
