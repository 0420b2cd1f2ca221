/*
 * Guards cancelling the confirmation of presented documents. A document passes only if it is
 * audited, is in PRESENT_CONFIRM arrival status, has no rows in its entrys collection, has neither
 * isreceipt nor isforfaiting set, and is not an init document. Each of the four checks adds its
 * own message independently, so one document can collect up to four messages.
 */
package kd.tmc.lc.business.validate.present;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.PresentStatusEnum;

/**
 * 反确认校验类
 * 反确认 - 交单未下推收款
 */
public class PresentBillUnConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("arrivalstatus");
        // The entry collection is loaded so validate can test whether any receipt detail rows
        // exist.
        sic.add("entrys");
        sic.add("isreceipt");//收款单
        sic.add("isforfaiting");//福费廷
        sic.add("arrivalno");
        sic.add("isinit");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject presentBill = dataEntity.getDataEntity();
            //单据状态
            String billStatus = presentBill.getString("billstatus");
            //交单状态
            String presentStatus = presentBill.getString("arrivalstatus");
            DynamicObjectCollection entryList = presentBill.getDynamicObjectCollection("entrys");
            // The three conditions share one message; e.g. an audited, confirmed document that
            // still has one entry row fails because isNoEmpty is true.
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)
                    || !PresentStatusEnum.PRESENT_CONFIRM.getValue().equals(presentStatus)
                    || EmptyUtil.isNoEmpty(entryList)) {
                //单据状态必须为已审核且交单状态必须为交单确认且交单收款明细为空，才能反确认
                this.addErrorMessage(dataEntity, ResManager.loadKDString("只有【单据状态为已审核&交单状态为交单已确认】且交单收款明细为空，才可发起取消交单确认。",
                        "PresentBillUnConfirmValidator_0", "tmc-lc-business"));
            }

            //已作为其他业务引用的交单单据，则不允许反确认 比如：关联收款单、下推福费廷
            boolean isReceipt = presentBill.getBoolean("isreceipt");

            // The downstream link is judged only from the flag stored on the document; no receipt
            // bills are queried here.
            if(isReceipt){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("交单已被收款单关联，请先删除下游单据再做取消确认。",
                        "PresentBillUnConfirmValidator_1", "tmc-lc-business"));
            }
            boolean isForfaiting = presentBill.getBoolean("isforfaiting");
            // Like the receipt flag, a set forfaiting flag rejects the document independently of
            // its status.
            if(isForfaiting){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("交单已下推福费廷，请先删除下游单据再做取消确认。",
                        "PresentBillUnConfirmValidator_2", "tmc-lc-business"));
            }
            // Applies even when every status check above passed.
            if (presentBill.getBoolean("isinit")) {
                //初始化生成的交单单据，不允许做取消确认。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("初始化生成的交单单据，不允许做取消确认。",
                        "PresentBillUnConfirmValidator_3", "tmc-lc-business"));
            }
        }
    }
}
