/*
 * On audit of a letter of credit whose beneficiary type is "bos_org", checks whether a receipt can
 * be generated automatically. It does this only when the beneficiary's receiving-credit switch,
 * read through LetterCreditHelper, is on. The record then gets an error when an audited
 * lc_lettercredit and an lc_receipt both already carry its credit number.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

public class LetterCreditAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("org");//业务组织
        sic.add("benefitertype");//受益人类型
        sic.add("benefiter");//受益人
        sic.add("creditno");
        sic.add("tradechannel");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();
            String benefitType = letterCredit.getString("benefitertype");
            // Beneficiaries of any other type skip the check entirely.
            if("bos_org".equals(benefitType)){
                if (recCreditSwitch(letterCredit)) {
                    String creditNo = letterCredit.getString("creditno");
                    // 信用证已审核数据
                    QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                    qFilter.and(new QFilter("creditno", "=", creditNo));//信用证号
                    // Any audited letter of credit with this number matches, without filtering on
                    // the current record.
                    boolean existLc = TmcDataServiceHelper.exists("lc_lettercredit", qFilter.toArray());

                    // 相同信用证号的收证数据
                    QFilter receiptFilter = new QFilter("creditno", "=", creditNo);
                    boolean exists = TmcDataServiceHelper.exists("lc_receipt",  receiptFilter.toArray());

                    // Both must exist. A receipt with this credit number but no audited letter of
                    // credit with it does not block the audit.
                    if(existLc && exists){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已有相同信用证号的收证单据，自动生成失败。", "LetterCreditAuditValidator_0", "tmc-lc-business", new Object[0]));
                    }
                }

            }
        }
    }

    /**
     * @return 开关是否打开
     */
    private boolean recCreditSwitch(DynamicObject letterCredit) {
        // The beneficiary reference is used as the organisation id, so this path expects a
        // beneficiary to be set. A null reference would throw here.
        Long orgId = letterCredit.getDynamicObject("benefiter").getLong("id");
        return LetterCreditHelper.checkRecCompCredit(letterCredit, orgId);
    }


}
