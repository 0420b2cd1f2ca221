/*
 * Enforces the field requirements for bills whose trade channel is online; bills on any other
 * channel pass with no checks. For online bills it requires the negotiation flag, an expiry place
 * and a latest shipment date, and it requires that date to be no later than the validity date. It
 * then hands off to validateContractEntry for the contract entry. Every failure is queued as a
 * message rather than stopping the run, so one bill can report several problems.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * @Description 交易渠道为银企直联时的单据校验
 */
public class LetterCreditOnlineSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradechannel");
        selector.add("isnegotiating");
        selector.add("validaddress");
        selector.add("lastdate");
        selector.add("validdate");
        selector.add("entrys");
        selector.add("contractnum");
        selector.add("contractcurrency");
        selector.add("contractamount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject lcBill = extData.getDataEntity();
            if (TradeChannelEnum.ONLINE.getValue().equals(lcBill.getString("tradechannel"))) {
                if (!lcBill.getBoolean("isnegotiating")) {
                    addErrorMessage(extData, ResManager.loadKDString("交易渠道为银企直联时，是否议付必须是开启状态。",
                            "LetterCreditOnlineSubmitValidator_1", "tmc-lc-business", new Object[0]));
                }
                if (EmptyUtil.isEmpty(lcBill.getString("validaddress"))) {
                    addErrorMessage(extData, ResManager.loadKDString("交易渠道为银企直联时，到期地点不能为空。",
                            "LetterCreditOnlineSubmitValidator_2", "tmc-lc-business", new Object[0]));
                }
                Date lastDate = lcBill.getDate("lastdate");
                if (EmptyUtil.isEmpty(lastDate)) {
                    addErrorMessage(extData, ResManager.loadKDString("交易渠道为银企直联时，最迟装期不能为空。",
                            "LetterCreditOnlineSubmitValidator_3", "tmc-lc-business", new Object[0]));
                }
                Date validDate = lcBill.getDate("validdate");
                // The order check runs only when both dates are present, so a missing lastdate
                // reports just the emptiness message above. Equal dates pass, while a lastdate of
                // the 10th against a validdate of the 5th fails.
                if (!EmptyUtil.isAnyoneEmpty(lastDate, validDate) && lastDate.compareTo(validDate) > 0) {
                    addErrorMessage(extData, ResManager.loadKDString("最迟装期不能大于有效期。",
                            "LetterCreditOnlineSubmitValidator_4", "tmc-lc-business", new Object[0]));
                }
                validateContractEntry(extData, lcBill);
            }
        }
    }

    /**
     * An empty or missing entrys collection gives one message. Otherwise the contract number,
     * currency and amount of the first row must all be non-empty.
     */
    private void validateContractEntry(ExtendedDataEntity extData, DynamicObject lcBill) {
        DynamicObjectCollection entry = lcBill.getDynamicObjectCollection("entrys");
        if (EmptyUtil.isEmpty(entry)) {
            addErrorMessage(extData, ResManager.loadKDString("交易渠道为银企直联时，合同信息分录不能为空。",
                    "LetterCreditOnlineSubmitValidator_5", "tmc-lc-business", new Object[0]));
        } else {
            // Only row 0 is examined; any later rows are not checked here.
            DynamicObject row = entry.get(0);
            // A single empty value among the three fields is enough to raise the combined message.
            if (EmptyUtil.isAnyoneEmpty(row.getString("contractnum"),
                    row.getDynamicObject("contractcurrency"), row.getBigDecimal("contractamount"))) {
                addErrorMessage(extData, ResManager.loadKDString("交易渠道为银企直联时，合同信息分录的合同号、合同币种和合同金额不能为空。",
                        "LetterCreditOnlineSubmitValidator_6", "tmc-lc-business", new Object[0]));
            }
        }
    }
}
