/*
 * Blocks the operation it is attached to on an online-channel lc_lettercredit bill until the
 * direct-connection submission status shows success. The message names the operation being
 * attempted.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * @Description 当交易渠道为银企直联时，单据操作校验器
 */
public class LetterCreditOnlineTradeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradechannel");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The operation name is fetched once per batch and inserted into each message as its %s
        // argument.
        String operationName = getOperationName();
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject letterCredit = extData.getDataEntity();
            // All three conditions must hold for an error. Other bill types and non-online
            // channels always pass, while an empty bebankstatus counts as not successful and
            // fails.
            if ("lc_lettercredit".equals(letterCredit.getDynamicObjectType().getName())
                    && TradeChannelEnum.ONLINE.getValue().equals(letterCredit.getString("tradechannel"))
                    && !BeBillStatusEnum.TS.getValue().equals(letterCredit.getString("bebankstatus"))) {
                addErrorMessage(extData, ResManager.loadKDString("交易渠道为银企互联时，只有“直联提交状态”为成功的才能操作%s。",
                        "LetterCreditOnlineTradeValidator_1", "tmc-lc-business", operationName));
            }
        }
    }
}
