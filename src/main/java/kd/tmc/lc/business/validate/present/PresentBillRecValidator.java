/*
 * Checks each presented document before a receipt can be collected on it. It first runs one batch
 * query on cas_recbill to find receipts whose sourcebillid matches any document in the batch. It
 * then tests each document against its org's recmethod parameter, its bill and arrival status, its
 * init flag, its arrival way, its amounts, its forfaiting flag and any existing receipt. Apart
 * from the disabled-parameter case, every failing check adds its own message, so one document can
 * collect several.
 */
package kd.tmc.lc.business.validate.present;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.PresentStatusEnum;
import kd.tmc.lc.common.helper.LcParameterHelper;

/**
 * 交单收款校验类
 * 福费廷的交单不能收款
 */
public class PresentBillRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds every field that validate reads from the data entity to the base selector.
        List<String> selector = super.getSelector();
        selector.add("org");
        selector.add("arrivalstatus");
        selector.add("billstatus");
        selector.add("arrivalamount");
        selector.add("lockamount");
        selector.add("arrivalway");
        selector.add("isforfaiting");//福费廷
        selector.add("isinit");//是否初始化
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Ids are gathered into a set so duplicates collapse and the receipt lookup runs once for
        // the whole batch instead of once per document.
        Set<Long> billIds = Arrays.stream(dataEntities).map( o -> o.getDataEntity().getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection recBillCols = QueryServiceHelper.query("cas_recbill", "sourcebillid,billno", new QFilter[]{
                new QFilter("sourcebillid","in",billIds)
        });
        // The merge function keeps the later billno when several receipts share a source id, so
        // toMap does not throw on duplicate keys; e.g. receipts R1 then R2 from source 100 leave
        // 100 mapped to R2.
        Map<Long, String> recBillMaps = recBillCols.stream().collect(Collectors.toMap(o -> o.getLong("sourcebillid"), o -> o.getString("billno"), (v1, v2) -> v2));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // The parameter is looked up per document through its org id, so the org field must be
            // filled in.
            String recMethod = LcParameterHelper.getAppStringParameter(data.getDynamicObject("org").getLong("id"), "recmethod");
            if(BaseEnableEnum.DISABLE.getValue().equals(recMethod)){//收款单生成方式参数为禁用时不可收款
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_0.loadKDString());
                // Skipping the remaining checks means a document under a disabled parameter gets
                // only this one message.
                continue;
            }
            //判断交单是否可收款
            BigDecimal presentAmount = data.getBigDecimal("arrivalamount");
            BigDecimal lockAmount = data.getBigDecimal("lockamount");
            String arrivalWay = data.getString("arrivalway");
            // Failing either status condition produces a single combined message.
            if (!BillStatusEnum.AUDIT.getValue().equals(data.getString("billstatus"))
                    || !PresentStatusEnum.PRESENT_CONFIRM.getValue().equals(data.getString("arrivalstatus"))) {
                //单据状态不为已审核 或 交单状态不为交单确认，则不可收款。
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_1.loadKDString());
            }
            if (data.getBoolean("isinit")) {
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_5.loadKDString());
            }
            if (ArrivalWayEnum.PROTEST.getValue().equals(arrivalWay)) {
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_2.loadKDString());
            }
            // Collection needs the arrival amount to exceed the locked amount; e.g. arrival 1000
            // with lock 1000 gives compareTo 0 and is rejected, while lock 400 passes. compareTo
            // ignores scale, so 1000.00 equals 1000.
            if (presentAmount.compareTo(lockAmount) <= 0) {
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_3.loadKDString());
            }
            if (data.getBoolean("isforfaiting")) {
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_4.loadKDString());
            }
            if (recBillMaps.containsKey(data.getLong("id"))){//查询是否已生成收款单
                // The existing receipt's bill number from the map is passed into the message text.
                this.addErrorMessage(dataEntity, LcBusResourceEnum.PresentBillRecValidator_6.loadKDString(recBillMaps.get(data.getLong("id"))));
            }
        }


    }

}
