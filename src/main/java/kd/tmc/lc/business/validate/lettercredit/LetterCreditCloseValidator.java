package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.lc.business.validate.resource.LcBusResourceEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;

/**
 * @Description 信用证关闭操作校验器
 */
public class LetterCreditCloseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("creditstatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();
            // This flag is true only for lc_lettercredit; it selects lc_arrival or lc_present, the
            // extra isforfaiting condition and the message variant.
            boolean isLetterCredit = "lc_lettercredit".equals(letterCredit.getDynamicObjectType().getName());
            if (BillStatusEnum.AUDIT.getValue().equals(letterCredit.getString("billstatus")) && LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(letterCredit.getString("creditstatus"))) {
                //未落实金额大于0,或信用证关联到承付单下游未兑付金额大于0 的信用证单据不可结束
                QFilter qFilter = new QFilter("lettercredit", "=", letterCredit.getPkValue())
                        .and(isLetterCredit ? new QFilter("todoamount", ">", 0) : new QFilter("todoamount", ">", 0).and("isforfaiting", "=", false))
                        .and(new QFilter("arrivalway", "!=", ArrivalWayEnum.PROTEST.getValue()));
                boolean isPay = TmcDataServiceHelper.exists(isLetterCredit ? "lc_arrival" : "lc_present", qFilter.toArray());
                if (isPay) {
                    String errorMsg = LcBusResourceEnum.LetterCreditCloseValidator_1.loadKDString();
                    if (!isLetterCredit) {
                        errorMsg = LcBusResourceEnum.LetterCreditCloseValidator_2.loadKDString();
                    }
                    addErrorMessage(dataEntity, errorMsg);
                }
            } else {
                //单据状态不为已审核或已登记，不可执行结束操作
                addErrorMessage(dataEntity, LcBusResourceEnum.LetterCreditCloseValidator_0.loadKDString());
            }
        }
    }
}
