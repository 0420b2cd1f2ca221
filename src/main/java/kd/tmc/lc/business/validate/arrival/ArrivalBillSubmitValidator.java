/*
 * Checks arrival bills on submit, adding one error per failed rule without stopping, so a bill can
 * collect several messages. The rules cover the beneficiary text, the linked letter of credit not
 * being in change-in-progress status, and credit-type bills needing a letter of credit. They also
 * cover the trade code format and a channel rule: online bills need an arrival bank, and all other
 * bills need a latest payment date. Only the letter-of-credit status needs a database read, once
 * per bill that has one.
 */
package kd.tmc.lc.business.validate.arrival;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 到单提交校验
 */
public class ArrivalBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> sic = super.getSelector();
        sic.add("benefiterother");
        sic.add("lettercredit");
        sic.add("arrivaltype");
        sic.add("trancode");
        sic.add("tradechannel");
        sic.add("arrivalbank");
        sic.add("endpaydate");

        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject arrivalBill = dataEntity.getDataEntity();
            //受益人
            if (EmptyUtil.isEmpty(arrivalBill.getString("benefiterother"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"受益人\"。", "ArrivalBillSubmitValidator_0", "tmc-lc-business"));
            }

            //判断关联的信用证是否处于改证在途
            DynamicObject lcBill = arrivalBill.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(lcBill)) {
                // The status is queried from the stored letter of credit by id instead of being
                // read from the reference loaded with the bill, so the check sees the currently
                // saved creditstatus.
                DynamicObject letterCreditDy = QueryServiceHelper.queryOne("lc_lettercredit",
                        "creditstatus", new QFilter[]{new QFilter("id", QCP.equals, lcBill.getPkValue())});
                if(EmptyUtil.isNoEmpty(letterCreditDy) && LetterCreditStatusEnum.CHANGE_ING.getValue().equals(letterCreditDy.getString("creditstatus"))){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("存在在途的改证申请单，不允许提交。", "ArrivalBillSubmitValidator_1", "tmc-lc-business"));
                }
            }

            //信用证号
            if (ArrivalTypeEnum.CREDIT.getValue().equals(arrivalBill.getString("arrivaltype")) && EmptyUtil.isEmpty(lcBill)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写\"信用证号\"。", "ArrivalBillSubmitValidator_2", "tmc-lc-business"));
            }

            //交易编码
            String tranCode = arrivalBill.getString("trancode");
            // An empty code passes. Otherwise it must satisfy OnlineServiceHelper.isNumeric and be
            // exactly six characters long, so a five-character code such as 12345 fails on length.
            if(EmptyUtil.isNoEmpty(tranCode) && (!OnlineServiceHelper.isNumeric(tranCode) || 6 != tranCode.length())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("交易编码必须为6位数字。", "ArrivalBillSubmitValidator_3", "tmc-lc-business"));
            }

            // 银企渠道时，到单银行必录
            boolean isOnline = TradeChannelEnum.isOnline(arrivalBill.getString("tradechannel"));
            // isOnline splits bills into two mutually exclusive cases, so each bill is held to
            // exactly one of the two channel requirements below.
            if (isOnline && EmptyUtil.isEmpty(arrivalBill.getDynamicObject("arrivalbank"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银企渠道时，到单银行不能为空。", "ArrivalBillSubmitValidator_4", "tmc-lc-business"));
            }

            if (!isOnline && EmptyUtil.isEmpty(arrivalBill.getDate("endpaydate"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("线下渠道时，最迟付款日期不能为空。", "ArrivalBillSubmitValidator_5", "tmc-lc-business"));
            }
        }
    }
}
