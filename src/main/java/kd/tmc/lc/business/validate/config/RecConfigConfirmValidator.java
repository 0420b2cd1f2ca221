/*
 * Checks each presentation bill submitted for receipt confirmation and adds one error message to
 * that entity per broken rule. The two amount checks compare fields of the submitted bill selected
 * through getSelector. The init check queries lc_present by id for the stored isinit flag.
 */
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

/**
 * @Description: 收款确认提交校验
 */
public class RecConfigConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Keeps the parent's fields and adds the three amounts compared in validate.
        List<String> selector = super.getSelector();
        selector.add("prereceiptamount");
        selector.add("todoamount");
        selector.add("receiptamount");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();

            // 交单收款确认收款金额不能大于未收款金额
            BigDecimal preReceiptAmount = data.getBigDecimal("prereceiptamount");
            BigDecimal todoAmount = data.getBigDecimal("todoamount");
            if (todoAmount.compareTo(preReceiptAmount) < 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交单收款金额不能大于未收款金额。", "RecConfigConfirmValidator_1", "tmc-lc-business"));
            }
            
            // 交单收款确认收款金额不能大于交单收款金额
            BigDecimal receiptAmount = data.getBigDecimal("receiptamount");
            if (receiptAmount.compareTo(preReceiptAmount) > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收款金额不能大于交单收款金额。", "RecConfigConfirmValidator_2", "tmc-lc-business"));
            }
            
            // 交单初始化生成的单据不允许生成付款单
            QFilter qFilter = new QFilter("id", "=", data.getLong("id"));
            DynamicObject presentBill = QueryServiceHelper.queryOne("lc_present", "isinit", qFilter.toArray());
            // If no stored bill is found, this check is skipped rather than failing.
            if (EmptyUtil.isNoEmpty(presentBill) && presentBill.getBoolean("isinit")){
                addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的交单单据，不允许生成付款单。", "RecConfigConfirmValidator_0", "tmc-lc-business"));
            }
        }
    }
}
