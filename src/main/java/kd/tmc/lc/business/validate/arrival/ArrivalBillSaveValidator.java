/*
 * Validates arrival bills on save: an audited bill must carry a nonzero amount. When the operation
 * variables contain a confirm key, the amount may not exceed the amount already stored for the
 * same bill id. The stored amount is read with one query per bill. The error shows the stored
 * amount rounded to the currency's amount precision.
 */
package kd.tmc.lc.business.validate.arrival;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;

/**
 * 到单保存校验
 */
public class ArrivalBillSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String>sic=super.getSelector();
        sic.add("arrivalamount");
        sic.add("billstatus");
        sic.add("arrivalamount");
        sic.add("arrivalcurrency");
        sic.add("billno");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject arrivalBill = dataEntity.getDataEntity();
            BigDecimal arrivalAmount = arrivalBill.getBigDecimal("arrivalamount");
            String billStatus = arrivalBill.getString("billstatus");
            // Only audited bills need an amount here, so a zero amount passes in any other status.
            // compareTo treats 0.00 as zero, while equals would not.
            if (BillStatusEnum.AUDIT.getValue().equals(billStatus) && BigDecimal.ZERO.compareTo(arrivalAmount) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“金额”。", "LetterCreditChangeSaveValidator_1", "tmc-lc-business"));
            }

            // 确认时金额不能大于已保存的到单金额
            if (this.getOption().getVariables().containsKey("confirm")) {
                // Reads the persisted amount by primary key; when nothing is stored for that id,
                // the comparison is skipped.
                DynamicObject arrivalHistoryBill = QueryServiceHelper.queryOne("lc_arrival", "arrivalamount",
                        new QFilter[]{new QFilter("id", QCP.equals, arrivalBill.getPkValue())});
                if (EmptyUtil.isNoEmpty(arrivalHistoryBill)) {
                    BigDecimal arrAmount = arrivalBill.getBigDecimal("arrivalamount");
                    BigDecimal hisArrAmount = arrivalHistoryBill.getBigDecimal("arrivalamount");
                    DynamicObject currency = arrivalBill.getDynamicObject("arrivalcurrency");
                    if (arrAmount.compareTo(hisArrAmount) > 0) {
                        // Example: stored 100.005, entered 120, and currency amtprecision 2 make
                        // the message show 100.01 under HALF_UP.
                        this.addErrorMessage(dataEntity, LcBusResourceEnum.ArrivalBillSaveValidator_0
                                .loadKDString(hisArrAmount.setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP)));
                    }
                }
            }
        }
    }
}
