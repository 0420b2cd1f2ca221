/*
 * Allows a credit change on a letter of credit only when the bill is audited and its status is
 * registered. No lc_arrival bill may reference it. One lookup per record checks for arrivals, and
 * any failed condition adds the same error.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

public class LetterCreditChangeCreditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("creditstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject letterCredit = extData.getDataEntity();

            //检查信用证项下是否有到单数据
            QFilter qFilter = new QFilter("lettercredit", "=", letterCredit.getPkValue());
            // The arrival lookup runs for every record, even one whose statuses will already fail.
            boolean exists = TmcDataServiceHelper.exists("lc_arrival", qFilter.toArray());

            //只有单据状态为已审核&信用证状态为已登记&信用证项下到单为空，才可发起授信变更
            if (exists || !BillStatusEnum.AUDIT.getValue().equals(letterCredit.getString("billstatus"))
                    || !LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(letterCredit.getString("creditstatus"))) {

                // One message covers all three conditions. For example, a registered, audited
                // credit with one arrival bill is still rejected.
                this.addErrorMessage(extData, ResManager.loadKDString("只有单据状态为已审核&信用证状态为已登记，且信用证项下无到单，才可发起授信变更。", "LetterCreditChangeCreditValidator_1", "tmc-lc-business"));
            }
        }

    }

}
