/*
 * Checks on submit that an opening application drawn from a payment bill matches that bill, and
 * that no other letter of credit already uses it. validate first gathers the entities sourced from
 * cas_paybill that have a source id and no resubmitsrcno. It loads those payment bills' id,
 * actpayamt and currency in one query and puts them in a map. It then walks every entity: a
 * payment bill repeated within the batch is rejected, currency and amount are compared with the
 * payment bill, and lc_lettercredit is queried for another bill that references the same source.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 开证申请单提交校验器
 *
 */
public class LetterCreditOpenValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebilltype");
        selector.add("srcbillid");
        selector.add("currency");
        selector.add("amount");
        selector.add("resubmitsrcno");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        List<DynamicObject> letterBills = Arrays.stream(dataEntitys).filter(
                o -> "cas_paybill".equals(o.getDataEntity().getString("sourcebilltype"))
                && EmptyUtil.isNoEmpty(o.getDataEntity().getLong("srcbillid"))
                && EmptyUtil.isEmpty(o.getDataEntity().getString("resubmitsrcno"))
        ).map(o -> o.getDataEntity()).collect(Collectors.toList());
        // When no entity qualifies, the method returns before the query and before any per-entity
        // check.
        if (EmptyUtil.isEmpty(letterBills)) {
            return;
        }
        Set<Long> payBillIds = letterBills.stream().map(o -> o.getLong("srcbillid")).collect(Collectors.toSet());
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,actpayamt,currency", new QFilter[]{
                new QFilter("id", "in", payBillIds)
        });
        // Keyed by payment bill id; if the query returns duplicate rows, the last one is kept.
        Map<Long, DynamicObject> payBillMaps = payBills.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (v1, v2) -> v2));

        // The id set is emptied and reused to record which payment bills this batch has already
        // claimed.
        payBillIds.clear();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject lettBill = dataEntity.getDataEntity();
            DynamicObject currency = lettBill.getDynamicObject("currency");

            long sourceBillId = lettBill.getLong("srcbillid");
            if(EmptyUtil.isEmpty(sourceBillId)){
                continue;
            }

            // Only ids loaded by the query above are in the map, so an entity whose payment bill
            // was not queried is skipped.
            DynamicObject payBill = payBillMaps.get(sourceBillId);
            if(EmptyUtil.isEmpty(payBill)){
                continue;
            }

            // The first entity that uses a payment bill goes on to the remaining checks. Every
            // later entity in the same batch with that payment bill gets this error and skips
            // them.
            if (payBillIds.contains(sourceBillId)) {
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditOpenValidator_0.loadKDString());
                continue;
            } else {
                payBillIds.add(sourceBillId);
            }
            //币别：开证的币别与付款单不一致
            if (currency == null || currency.getLong("id") != payBill.getLong("currency")) {
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditOpenValidator_1.loadKDString());
            }

            //金额：开证的金额与付款单的实付金额一致。
            int amtPrecision = LetterCreditHelper.getAmtprecision(lettBill.getDynamicObject("currency"));
            // compareTo ignores scale, so 100.0 and 100.00 count as equal. Rounding is applied
            // only to the numbers shown in the message: with precision 2, 100.005 is shown as
            // 100.01.
            if (payBill.getBigDecimal("actpayamt").compareTo(lettBill.getBigDecimal("amount")) != 0) {
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditOpenValidator_2.loadKDString(
                        lettBill.getBigDecimal("amount").setScale(amtPrecision, RoundingMode.HALF_UP),
                        payBill.getBigDecimal("actpayamt").setScale(amtPrecision, RoundingMode.HALF_UP)
                ));
            }

            //同样的源单已经带出到正式开证单，不允许重复开证
            QFilter filter = new QFilter("srcbillid", "=", sourceBillId)
                    .or("billentry.e_billid", "=", sourceBillId);

            // Looks for another lc_lettercredit bill whose header srcbillid or an entry's e_billid
            // is this payment bill, leaving out this bill's own id; the billno of the row found is
            // quoted in the error.
            DynamicObject lettBillExt = QueryServiceHelper.queryOne("lc_lettercredit", "billno", new QFilter[]{
                    filter.and("id", "!=", lettBill.getLong("id"))
            });

            if (EmptyUtil.isNoEmpty(lettBillExt)) {
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditOpenValidator_3.loadKDString(lettBillExt.getString("billno")));
            }
        }

    }
}
