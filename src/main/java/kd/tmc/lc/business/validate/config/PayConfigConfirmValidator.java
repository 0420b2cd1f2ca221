package kd.tmc.lc.business.validate.config;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * @Description: 付款确认提交校验器
 */
public class PayConfigConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list rather than replacing it, so the base validator's fields
        // stay selected alongside the ones added here.
        List<String> selector = super.getSelector();
        selector.add("arrpayamount");
        selector.add("todoamount");
        selector.add("isdiffcur");
        selector.add("arrivalcurrency");
        selector.add("paycurrency");
        selector.add("arrivalno");
        selector.add("lockamount");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            // 校验是否异币种付款
            boolean isDiffCur = data.getBoolean("isdiffcur");

            // 币种相同，不允许异币种支付
            if (isDiffCur) {
                DynamicObject arrivalCurrency = data.getDynamicObject("arrivalcurrency");
                DynamicObject payCurrency = data.getDynamicObject("paycurrency");
                // Currencies are compared by their number field, so a diff-currency payment whose
                // two currencies share a number is rejected.
                if (arrivalCurrency.getString("number").equals(payCurrency.getString("number"))){
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款币种与到单币种一致，请选择非异币种付款。", "PayConfigConfirmValidator_2", "tmc-lc-business"));
                }
            }
            
            // 到单付款确认付款金额不能大于未付款金额
            QFilter qFilter = new QFilter("id", "=", data.getLong("id"));
            // Reads the stored bill by id instead of the submitted entity, for the amounts and the
            // init flag.
            DynamicObject arrivalBill = QueryServiceHelper.queryOne("lc_arrival", "isinit,lockamount,todoamount", qFilter.toArray());
            BigDecimal arrPayAmount = data.getBigDecimal("arrpayamount");
            BigDecimal todoAmount = arrivalBill.getBigDecimal("todoamount");
            BigDecimal lockAmount = arrivalBill.getBigDecimal("lockamount");
            if (todoAmount.subtract(lockAmount).compareTo(arrPayAmount) < 0){
                addErrorMessage(dataEntity, ResManager.loadKDString("到单付款金额不能大于未付款金额。", "PayConfigConfirmValidator_1", "tmc-lc-business"));
            }
            
            // 校验是否已下推付款单
            boolean isPushPay = LetterCreditHelper.checkPushPaybill(data.getLong("id"), data.getString("arrivalno"));
            // Rejected when the helper reports, for this id and arrival number, that a payment
            // bill has already been pushed.
            if (isPushPay) {
                addErrorMessage(dataEntity, LcBusResourceEnum.PayConfigConfirmValidator_3.loadKDString());
            }
            
            // 初始化单据不能确认付款
            if (EmptyUtil.isNoEmpty(arrivalBill) && arrivalBill.getBoolean("isinit")) {
                // Only applies when the stored bill was found and its isinit flag is true.
                addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的到单单据，不允许生成收款单。", "PayConfigConfirmValidator_0", "tmc-lc-business"));
            }
        }
    }
}
