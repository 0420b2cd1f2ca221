/*
 * Checks a batch of arrival bills before the buyer-interest operation. validate first calls
 * validateKeyInfo, which compares issuer, beneficiary, arrival bank and currency across the whole
 * batch and throws on any mismatch, stopping the batch. Only after that does it loop over the
 * bills, adding per-bill errors. Each bill must be audited and confirmed and must not already
 * carry the buyerint flag. An online bill must also show the TS value in its acceptance bank
 * status.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * @Description 到单登记-到单确认-买方付息(批量)-校验器
 **/
public class ArrivalBuyerIntValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // 保留基类字段
        List<String> selector = super.getSelector();
        // 本次校验涉及字段
        selector.add("org");
        selector.add("benefiterother");
        selector.add("arrivalbank");
        selector.add("arrivalcurrency");
        selector.add("billstatus");
        selector.add("arrivalstatus");
        selector.add("buyerint");
        selector.add("tradechannel");
        selector.add("acceptbebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 统一对单据集校验部分关键信息，要维持单据集关键信息一致
        validateKeyInfo(dataEntity);
        // This loop runs only if validateKeyInfo did not throw, so per-bill errors are never
        // reported for an inconsistent batch.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject arrival = extendedDataEntity.getDataEntity();
            // 单据状态 = 已审核，到单状态 = 到单已确认
            String billStatus = arrival.getString("billstatus");
            String arrivalStatus = arrival.getString("arrivalstatus");
            if (StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue()) &&
                    StringUtils.equals(arrivalStatus, ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue())) {
                boolean buyerInt = arrival.getBoolean("buyerint");
                // A true buyerint means the operation was already done on this bill, and repeating
                // it is rejected.
                if (buyerInt) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有操作过买方付息才允许执行买方付息。", "ArrivalBuyerIntValidator_2", "tmc-lc-business", new Object[]{}));
                }
                // 银企渠道时，承兑直联提交状态须为交易成功
                if (TradeChannelEnum.isOnline(arrival.getString("tradechannel")) && !BeBillStatusEnum.isTS(arrival.getString("acceptbebankstatus"))) {
                    // This error applies only when isOnline accepts the trade channel, so offline
                    // bills skip the acceptance-status requirement.
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("银企渠道时，只有在“承兑直联提交状态”为交易成功时才能操作买方付息。", "ArrivalBuyerIntValidator_3", "tmc-lc-business", new Object[]{}));
                }
            } else {
                // This branch is reached when either status is wrong, and the buyerint and online
                // checks are then not evaluated for that bill.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态为已审核，到单状态为到单已确认才允许执行买方付息。", "ArrivalBuyerIntValidator_1", "tmc-lc-business", new Object[]{}));
            }
        }
    }

    /**
     * 校验单据集关键信息，要维持单据集关键信息一致，否则抛异常
     *
     * @param dataEntity
     */
    private void validateKeyInfo(ExtendedDataEntity[] dataEntity) {
        // A single bill cannot disagree with itself, so the comparison is skipped. An empty array
        // goes on but yields empty sets and passes.
        if (1 == dataEntity.length) {
            return;
        }
        List<String> checkProps = Arrays.asList("org", // 开证人
                "benefiterother", // 受益人
                "arrivalbank", // 到单行
                "arrivalcurrency" // 到单币种
        );
        for (String checkProp : checkProps) {
            // Each bill's value for one field is gathered into a set, where equal values collapse.
            // A size above one therefore means at least two distinct values; two bills with
            // different org values give size 2 and the throw.
            Set<Object> propValues = Arrays.stream(dataEntity)
                    .map(ExtendedDataEntity::getDataEntity)
                    .map(v -> v.get(checkProp))
                    .collect(Collectors.toSet());
            // 字段值不一致时抛异常
            if (propValues.size() > 1) {
                // Throwing, rather than calling addErrorMessage, aborts validation for all bills
                // at once, with one message covering all four fields.
                throw new KDBizException(ResManager.loadKDString("所有到单的开证人、受益人、到单行、到单币种均一致才允许执行买方付息。", "ArrivalBuyerIntValidator_0", "tmc-lc-business", new Object[]{}));
            }
        }
    }
}
