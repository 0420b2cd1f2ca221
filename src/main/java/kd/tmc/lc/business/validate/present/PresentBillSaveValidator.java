/*
 * Blocks saving a presented document that is in audited status while its arrival amount is zero.
 * getSelector loads only billstatus and arrivalamount for this check.
 */
package kd.tmc.lc.business.validate.present;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 交单保存校验器
 * 已审核的交单金额必填
 */
public class PresentBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("arrivalamount");
        sic.add("billstatus");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject presentBill = dataEntity.getDataEntity();
            BigDecimal presentAmount = presentBill.getBigDecimal("arrivalamount");
            String billStatus = presentBill.getString("billstatus");
            // compareTo is used rather than equals so that a zero of any scale counts; e.g. 0.00
            // is caught. The amount must be non-null here because it is passed to compareTo.
            if (BillStatusEnum.AUDIT.getValue().equals(billStatus)
                    && BigDecimal.ZERO.compareTo(presentAmount) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“金额”。",
                        "PresentBillSaveValidator_0", "tmc-lc-business"));
            }
        }
    }
}
