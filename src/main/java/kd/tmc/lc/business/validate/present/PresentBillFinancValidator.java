package kd.tmc.lc.business.validate.present;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;

public class PresentBillFinancValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the status, amount and flag fields read in validate; the id and the entity type
        // name are taken from the bill itself.
        List<String> selector = super.getSelector();
        selector.add("arrivalstatus");
        selector.add("billstatus");
        selector.add("todoamount");
        selector.add("lockamount");
        selector.add("isfinancapply");
        selector.add("isforfaiting");
        selector.add("arrivalway");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The runtime entity name decides which confirm status and which message wording
            // apply, so one validator serves arrival bills and other bill types.
            String entityName = bill.getDynamicObjectType().getName();

            BigDecimal todoAmount = bill.getBigDecimal("todoamount");
            BigDecimal lockAmount = bill.getBigDecimal("lockamount");

            if (bill.getBoolean("isfinancapply")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("已有下游融资申请单，不能重复生成。", "PresentBillFinancValidator_0", "tmc-lc-business", new Object[0]));
            }
            boolean isArrival = entityName.equals("lc_arrival");
            // Arrival bills must have ARRIVAL_CONFIRM and all other bills PRESENT_CONFIRM; in both
            // cases the arrivalstatus field is compared.
            String arrivalStatus = isArrival ? ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue() : PresentStatusEnum.PRESENT_CONFIRM.getValue();
            if (!(BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus")) &&
                    arrivalStatus.equals(bill.getString("arrivalstatus")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单据已审核/已确认才能融资。", "PresentBillFinancValidator_1", "tmc-lc-business", new Object[0]));
            }
            String arrivalWay = bill.getString("arrivalway");
            if (ArrivalWayEnum.PROTEST.getValue().equals(arrivalWay)) {
                String msg = ResManager.loadKDString("交单对方处理方式为拒付，无法操作融资。", "PresentBillFinancValidator_5", "tmc-lc-business", new Object[0]);
                if (isArrival){
                    msg = ResManager.loadKDString("到单处理方式为拒付，无法操作融资。", "PresentBillFinancValidator_6", "tmc-lc-business", new Object[0]);
                }
                this.addErrorMessage(dataEntity, msg);
            }
            if (todoAmount.compareTo(lockAmount) <= 0) {
                String msg = ResManager.loadKDString("交单可融资金额为0，无法操作融资。", "PresentBillFinancValidator_2", "tmc-lc-business", new Object[0]);
                if (isArrival){
                    msg = ResManager.loadKDString("到单可融资金额为0，无法操作融资。", "PresentBillFinancValidator_4", "tmc-lc-business", new Object[0]);
                }
                this.addErrorMessage(dataEntity, msg);
            }
            // Forfaiting blocks only non-arrival bills; arrival bills ignore isforfaiting.
            if (!isArrival && bill.getBoolean("isforfaiting")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("交单已经操作福费廷，无法交单融资。", "PresentBillFinancValidator_3", "tmc-lc-business", new Object[0]));
            }
            // 对应的保理或担保自动生成的业务出款单已经还款，不能融资
            boolean isSurety = SuretyHelper.alreadySuretyRepay(bill.getLong("id"), bill.getDataEntityType().getName());
            if (isSurety) {
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillFinancValidator_7.loadKDString());
            }
        }
    }
}
