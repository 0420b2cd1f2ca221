/*
 * Allows financing release only for presented documents whose isfinancapply flag is set. Every
 * other document in the batch gets a message saying no financing was applied. getSelector loads
 * that flag for the check.
 */
package kd.tmc.lc.business.validate.present;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class PresentBillUnFinancValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isfinancapply");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A flag that is false or unset rejects the document; documents are not checked for
            // any other condition.
            if (!bill.getBoolean("isfinancapply")){
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("未进行交单融资，不能操作融资释放。", "PresentBillUnFinancValidator_0", "tmc-lc-business"));
            }
        }
    }

}
