/*
 * Checks each receipt bill entity before save. An audited bill whose amount equals zero gets an
 * error. notarramount is then rewritten as LetterCreditHelper.getAmount minus totalarramount, and
 * every amount-typed property above Constants.MAX_AMOUNT gets an error. getSelector lists the
 * fields to load so validate can read them. Errors go through addErrorMessage, so every entity in
 * the batch is checked and all its errors are gathered instead of stopping at the first.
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
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.resource.TmcBizResource;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 信用证收证保存校验器：
 *      保存校验
 *
 */
public class ReceiptBillSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // The inherited field list is extended; amount and billstatus feed the zero check below,
        // and totalarramount and notarramount feed the balance rewrite.
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("billstatus");
        selector.add("notarramount");
        selector.add("totalarramount");
        selector.add("amountscaleupper");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receiptBill = dataEntity.getDataEntity();
            BigDecimal amount = receiptBill.getBigDecimal("amount");
            String billStatus = receiptBill.getString("billstatus");

            if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                // compareTo is used instead of equals so scale does not matter: 0.00 is caught
                // just like 0.
                if (BigDecimal.ZERO.compareTo(amount) == 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请填写“金额”。", "ReceiptBillSaveValidator_0", "tmc-lc-business", new Object[0]));
                }
            }

            BigDecimal totalPreAmount = receiptBill.getBigDecimal("totalarramount");
            // Validation writes to the entity here. With getAmount 1000 and totalarramount 300,
            // notarramount becomes 700. This runs before the limit loop, so that loop sees the new
            // value.
            receiptBill.set("notarramount", LetterCreditHelper.getAmount(receiptBill).subtract(totalPreAmount));

            for (IDataEntityProperty prop : receiptBill.getDataEntityType().getProperties()) {
                if (prop instanceof AmountProp) {
                    // The test is strictly greater, so an amount exactly equal to MAX_AMOUNT
                    // passes; each offending property gets its own message.
                    if (receiptBill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0) {
                        addErrorMessage(dataEntity, new TmcBizResource().checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
                    }
                }
            }
        }
    }
}
