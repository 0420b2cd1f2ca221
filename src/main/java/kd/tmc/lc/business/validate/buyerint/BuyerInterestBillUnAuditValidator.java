/*
 * Blocks unaudit of buyer interest bills that have already produced payment bills. One cas_paybill
 * query covers the whole batch, finding payment bills whose source is any of the selected bills
 * and whose status is not G, and groups them by source bill id. Each selected bill is then looked
 * up in that map, and any bill with at least one match gets an error.
 */
package kd.tmc.lc.business.validate.buyerint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *
 * @description  买方付息单据反审核校验器
 */
public class BuyerInterestBillUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // The primary keys of every selected bill feed one in-filter, so the database is queried
        // once, not once per bill.
        List<Object> ids = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 查询由买方付息生成且状态不为G的付款单
        QFilter filter = new QFilter("sourcebillid", "in", ids);
        filter.and("billstatus", "!=", "G");
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,sourcebillid", filter.toArray());
        // The map starts empty so that, when the query finds nothing, the lookup below returns
        // null for every bill.
        Map<Object, List<DynamicObject>> payBillMap = new HashMap<>();
        if (EmptyUtil.isNoEmpty(payBills)) {
            // Lookup works only when the queried sourcebillid and the bill's primary key compare
            // equal as map keys.
            payBillMap = payBills.stream().collect(Collectors.groupingBy(v -> v.get("sourcebillid")));
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject buyerInt = extendedDataEntity.getDataEntity();
            // 买方付息单据一主多从，存在已生成付款单的记录，校验不通过
            if (EmptyUtil.isNoEmpty(payBillMap.get(buyerInt.getPkValue()))) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("买方付息已生成付款单，请检查后重试。", "BuyerInterestBillUnAuditValidator_0", "tmc-lc-business"));
            }
        }
    }
}
