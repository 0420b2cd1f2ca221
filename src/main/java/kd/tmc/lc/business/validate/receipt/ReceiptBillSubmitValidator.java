/*
 * Checks each receipt bill entity on submit. benefiterother must be non-empty, and
 * LetterCreditHelper.checkIsforward returning true adds a forward-days error. It then rewrites
 * notarramount as getAmount minus totalarramount and flags each amount-typed property above
 * Constants.MAX_AMOUNT, the same steps as the save check. Unlike save, it makes no zero-amount
 * check and does not add amount or billstatus to the selector. Errors are collected per entity
 * through addErrorMessage, so the whole batch is checked.
 */
package kd.tmc.lc.business.validate.receipt;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 信用证收证提交校验器：
 *      1.提交时校验
 *
 */
public class ReceiptBillSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Fields added here on top of the inherited list are the ones this validator relies on
        // being loaded when validate reads the entity.
        List<String> selector = super.getSelector();
        selector.add("benefiterother");
        selector.add("isforward");
        selector.add("forwarddays");
        selector.add("benefiter");
        selector.add("notarramount");
        selector.add("totalarramount");
        selector.add("amountscaleupper");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receiptBill = dataEntity.getDataEntity();
            if (EmptyUtil.isEmpty(receiptBill.getString("benefiterother"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"开证人\"。", "ReceiptBillSubmitValidator_2", "tmc-lc-business", new Object[0]));
            }
            // The helper alone decides the condition; a true result adds the forward-days error
            // below.
            boolean forwardDaysMissing = LetterCreditHelper.checkIsforward(receiptBill);
            if (forwardDaysMissing) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"远期天数\"。", "ReceiptBillSubmitValidator_3", "tmc-lc-business", new Object[0]));
            }
            BigDecimal totalPreAmount = receiptBill.getBigDecimal("totalarramount");
            // With getAmount 500 and totalarramount 500, notarramount becomes 0. The write comes
            // before the limit loop, so the new value is checked too.
            receiptBill.set("notarramount", LetterCreditHelper.getAmount(receiptBill).subtract(totalPreAmount));

            for (IDataEntityProperty prop : receiptBill.getDataEntityType().getProperties()) {
                if (prop instanceof AmountProp) {
                    // An amount exactly at MAX_AMOUNT is allowed; only larger ones fail, and each
                    // property is reported separately.
                    if (receiptBill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0) {
                        addErrorMessage(dataEntity, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
                    }
                }
            }
        }
    }

}
