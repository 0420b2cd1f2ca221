/*
 * Decides whether an arrival bill's confirmation may be cancelled. The bill must be audited, in
 * arrival-confirmed status and not linked to live payments. Its letter of credit must not be
 * repealed. It must not come from initialisation, be the repay bill of a surety release bill, or
 * use the online channel. Every rule runs for every bill and adds its own message, and
 * isRelatePayBill and checkSuretyRepay each query the database per bill.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * 取消确认校验
 */
public class ArrivalBillUnArrConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String>sic=super.getSelector();
        sic.add("billstatus");
        sic.add("arrivalstatus");
        sic.add("entrys");
        sic.add("lettercredit");
        sic.add("arrivalamount");
        sic.add("payid");
        sic.add("arrivalno");
        sic.add("isinit");
        sic.add("ispayconfig");
        sic.add("tradechannel");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject arrivalBill = dataEntity.getDataEntity();

            //只有单据状态为已审核且到单状态为到单已确认且到单无付款明细，才可发起取消到单确认
            String billStatus = arrivalBill.getString("billstatus");
            String arrivalStatus = arrivalBill.getString("arrivalstatus");
            // The three conditions share one message. Because || stops at the first true operand,
            // isRelatePayBill is evaluated only for bills that are both audited and
            // arrival-confirmed.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus) ||
                    !ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue().equals(arrivalStatus) ||
                    isRelatePayBill(arrivalBill)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有【单据状态为已审核&到单状态为到单已确认】且到单付款明细为空，才可发起取消到单确认。",
                        "ArrivalBillUnArrConfirmValidator_1", "tmc-lc-business"));
            }

            // 信用证状态为【已撤证】的到单单据, 不允许发起取消到单确认。
            DynamicObject letterCreditDo = arrivalBill.getDynamicObject("lettercredit");
            // The status comes from the letter-of-credit reference loaded with the bill, without a
            // separate query.
            if (EmptyUtil.isNoEmpty(letterCreditDo) && LetterCreditStatusEnum.DONE_REPEAL.getValue()
                    .equals(letterCreditDo.getString("creditstatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("信用证状态为已撤证的到单处理，不允许取消到单确认。",
                        "ArrivalBillUnArrConfirmValidator_4", "tmc-lc-business"));
            }

            //初始化生成的单据不允许取消
            if (arrivalBill.getBoolean("isinit")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的到单单据，不允许取消到单确认。",
                        "ArrivalBillUnArrConfirmValidator_5", "tmc-lc-business"));
            }
            // 存在【保证金抵扣单】不允许取消到单确认
            checkSuretyRepay(dataEntity, arrivalBill);
            //银企直联的到单单据，不允许取消到单确认
            if (TradeChannelEnum.ONLINE.getValue().equals(arrivalBill.getString("tradechannel"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企直联的到单单据，不允许取消到单确认。",
                        "ArrivalBillUnArrConfirmValidator_6", "tmc-lc-business"));
            }
        }
    }

    //校验存在生成的保证金抵扣单处理
    private void checkSuretyRepay(ExtendedDataEntity dataEntity, DynamicObject arrivalBill) {
        // Matches on repaybillid together with repaybilltype, which is this bill's entity name, so
        // an id belonging to a different bill type does not match.
        boolean existsSuretyRelease = QueryServiceHelper.exists("fbd_suretyreleasebill",
                new QFilter[]{new QFilter("repaybillid", QCP.equals, arrivalBill.getPkValue())
                .and("repaybilltype", QCP.equals, arrivalBill.getDataEntityType().getName())});
        if(existsSuretyRelease){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("已生成保证金抵扣单，不允许取消到单确认。",
                "ArrivalBillUnArrConfirmValidator_3", "tmc-lc-business"));
        }
    }

    /**
     * 是否关联付款信息
     */
    private boolean isRelatePayBill(DynamicObject arrivalBill) {
        DynamicObjectCollection entryList = arrivalBill.getDynamicObjectCollection("entrys");
        // No entries counts as unrelated to payments, even if ispayconfig is set, because the flag
        // is read only after this check.
        if(EmptyUtil.isEmpty(entryList)){
            return false;
        }
        // With entries present, the ispayconfig flag alone marks the bill as related, and payment
        // bills are not queried.
        if (arrivalBill.getBoolean("ispayconfig")) {
            return true;
        }
        // Collects every entry's payid. Only payment bills whose status is neither G nor F count.
        // Example: payid 11 in status G and payid 12 in status C give true; if both were in G or
        // F, the result would be false.
        Object[] payBillIds = entryList.stream().map(v -> v.get("payid")).toArray();
        return EmptyUtil.isNoEmpty(payBillIds) && TmcDataServiceHelper.exists("cas_paybill",
                new QFilter[]{new QFilter("id", QCP.in, payBillIds),
                        new QFilter("billstatus", QCP.not_in, new String[]{"G", "F"})});
    }
}
