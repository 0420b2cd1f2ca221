/*
 * Allows activation of a letter of credit only when the bill is audited and the credit status is
 * closed. Any other combination adds a single error message to that entity.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

public class LetterCreditActivateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Bill status and credit status are loaded because validate compares both.
        selector.add("billstatus");
        selector.add("creditstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject letterCredit = extData.getDataEntity();

            //只有单据状态为已审核&信用证状态为已闭卷，才可发起激活操作
            if (!BillStatusEnum.AUDIT.getValue().equals(letterCredit.getString("billstatus"))
                    || !LetterCreditStatusEnum.DONE_CLOSE.getValue().equals(letterCredit.getString("creditstatus"))) {

                // Either condition failing gives the same message. For example, an audited credit
                // whose status is still registered is rejected.
                this.addErrorMessage(extData, ResManager.loadKDString("只有单据状态为已审核&信用证状态为已闭卷，才可发起激活。", "LetterCreditActivateValidator_1", "tmc-lc-business"));
            }
        }

    }

}
