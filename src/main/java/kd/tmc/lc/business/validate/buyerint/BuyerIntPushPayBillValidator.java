/*
 * Allows a cash-management payment bill to be generated from a buyer interest bill only when that
 * bill is audited, and adds one error to each bill in any other status.
 */
package kd.tmc.lc.business.validate.buyerint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @description 买方付息单推现金管理付款单校验器
 * 
 */
public class BuyerIntPushPayBillValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Only billstatus is added, since it is the only field validate reads.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject buyerInt = extendedDataEntity.getDataEntity();
            String billStatus = buyerInt.getString("billstatus");
            // The status must equal the audited value exactly, so any other status adds the error.
            if (!StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("已审核的买方付息单据才允许生成付款单。", "BuyerIntPushPayBillValidator_1", "tmc-lc-business"));
            }
        }
    }

}
