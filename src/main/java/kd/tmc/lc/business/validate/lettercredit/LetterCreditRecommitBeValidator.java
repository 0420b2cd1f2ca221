/*
 * Lets a failed opening application be resubmitted only when its bank status is TF and isresubmit
 * is false; every other entity gets an error.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * 开证申请失败重提校验：仅允许交易失败且未重提的单据
 */
public class LetterCreditRecommitBeValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Adds the two fields the check reads to the base selector.
        List<String> selector = super.getSelector();
        selector.add("bebankstatus");
        selector.add("isresubmit");
        return selector;
    }


    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject lcDyn = extData.getDataEntity();
            // The error fires when the status is not TF or when isresubmit is already true, so a
            // TF bill with isresubmit true is rejected.
            if (!(BeBillStatusEnum.TF.getValue().equals(lcDyn.getString("bebankstatus"))
                    && !lcDyn.getBoolean("isresubmit"))) {
                this.addErrorMessage(extData, ResManager.loadKDString("请选择交易失败且失败重提为否的单据。",
                        "LetterCreditRecommitBeValidator_0",
                        "tmc-lc-business", new Object[0]));
            }
        }
    }


}
