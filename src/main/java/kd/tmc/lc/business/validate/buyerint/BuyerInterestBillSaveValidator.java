/*
 * Validates buyer interest bills on save, row by row over the entry collection. Each row gets
 * field checks on dates and amounts, and a check that its arrival bill is not already used by a
 * different buyer interest bill. Messages carry a 1-based row number so the user can find the row,
 * and every failing rule adds its own message.
 */
package kd.tmc.lc.business.validate.buyerint;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description  买方付息单据保存校验器
 * 
 */
public class BuyerInterestBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("effectdate");
        selector.add("arrival");
        selector.add("enddate");
        selector.add("accountamt");
        selector.add("financeamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject buyerInt = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = buyerInt.getDynamicObjectCollection("entry");
            // Numbering starts at 1 and goes up once per row, so the second entry row is reported
            // as row 2.
            int rowIndex = 1;
            for (DynamicObject row : entry) {
                validateFieldLegal(extendedDataEntity, row, rowIndex);
                validateRepeatBuyerInt(extendedDataEntity, row);
                rowIndex++;
            }
        }
    }

    // 校验字段合法性
    private void validateFieldLegal(ExtendedDataEntity extendedDataEntity, DynamicObject row, int rowIndex) {
        // 融资生效日期不能小于到单日期
        DynamicObject arrival = row.getDynamicObject("arrival");
        Date arrivalDate = arrival.getDate("arrivaldate");
        Date effectDate = row.getDate("effectdate");
        // The check is skipped when either date is empty, and equal dates pass because only a
        // strictly earlier date fails: with arrival date the 10th, an effect date of the 9th fails
        // and the 10th passes.
        if (null != arrivalDate && null != effectDate && effectDate.compareTo(arrivalDate) < 0) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写第%s行：融资生效日期不能小于到单日期。", "BuyerInterestBillSaveValidator_0", "tmc-lc-business", rowIndex));
        }

        // 融资到期日期不能小于融资生效日期
        Date endDate = row.getDate("enddate");
        // As above, an end date equal to the effect date passes, and an empty end date or effect
        // date skips the check.
        if (null != endDate && null != effectDate && endDate.compareTo(effectDate) < 0) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写第%s行：融资到期日期不能小于融资生效日期。", "BuyerInterestBillSaveValidator_1", "tmc-lc-business", rowIndex));
        }

        // 付息金额不能为负数
        BigDecimal accountAmt = row.getBigDecimal("accountamt");
        // Only a negative amount fails; zero passes.
        if (accountAmt.compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写第%s行：融资金额不能小于付息金额。", "BuyerInterestBillSaveValidator_2", "tmc-lc-business", rowIndex));
        }

        // 融资金额不能大于到单未付金额
        BigDecimal toDoAmt = arrival.getBigDecimal("todoamount");
        BigDecimal financeAmt = row.getBigDecimal("financeamt");
        if (toDoAmt.compareTo(financeAmt) < 0) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请按要求填写第%s行：融资金额不能大于到单未付金额。", "BuyerInterestBillSaveValidator_3", "tmc-lc-business", rowIndex));
        }
    }

    // 判断是否重复操作买方付息
    private void validateRepeatBuyerInt(ExtendedDataEntity extendedDataEntity, DynamicObject row) {
        DynamicObject arrival = row.getDynamicObject("arrival");
        // A row with no arrival skips this check.
        if (EmptyUtil.isNoEmpty(arrival)) {
            Object buyerIntId = arrival.get("buyerintid");
            // buyerintid on the arrival records the buyer interest bill already linked to it, and
            // the error fires only when that differs from the bill being saved, so saving the same
            // bill again passes.
            if (EmptyUtil.isNoEmpty(buyerIntId) && !buyerIntId.equals(extendedDataEntity.getDataEntity().getPkValue())) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("%s已操作买方付息，请检查后重试。", "BuyerInterestBillSaveValidator_4", "tmc-lc-business", arrival.getString("number")));
            }
        }
    }
}
