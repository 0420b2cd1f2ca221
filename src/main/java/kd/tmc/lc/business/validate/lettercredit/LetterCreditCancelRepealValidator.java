/*
 * Allows cancelling a repeal only for letters of credit whose credit status is repealed. Any other
 * status, including an empty one, adds an error to that entity.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

public class LetterCreditCancelRepealValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Only the credit status is loaded, because it is the single field the check reads.
        selector.add("creditstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject letterCredit = extData.getDataEntity();

            //信用证状态为已撤证，才可操作
            if (!LetterCreditStatusEnum.DONE_REPEAL.getValue().equals(letterCredit.getString("creditstatus"))) {

                // The status constant is compared first, so a null status fails the check without
                // throwing.
                this.addErrorMessage(extData, ResManager.loadKDString("信用状态不为已撤证。", "LetterCreditCancelRepealValidator_1", "tmc-lc-business"));
            }
        }
    }

}
