/*
 * Checks, when a presentation bill is audited, whether an arrival bill can still be generated
 * automatically for it. For each bill it reads the LC app parameter reccomppresent for the
 * beneficiary organization. When that parameter is on, it looks up the audited lc_lettercredit_f7
 * record that has the linked letter of credit's number. If that record's benefitertype is bos_org,
 * the bill is rejected when both an audited lc_present and an lc_arrival with the same arrivalno
 * already exist.
 */
package kd.tmc.lc.business.validate.present;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 交单审核校验器
 *
 */
public class PresentBillAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        // Adds the beneficiary, the linked letter of credit's number and the arrival number, which
        // validate reads.
        List<String> sic = super.getSelector();
        sic.add("benefiter");
        sic.add("lettercredit.number");
        sic.add("arrivalno");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            /*
             * 参数开启时：信用证受益人为内部组织，且已存在相同交单编号的已审核交单单据及到单单据，则提示不能自动生成到单
             */
            DynamicObject presentBill = dataEntity.getDataEntity();
            // If there is no beneficiary, org id 0 is used for the parameter lookup.
            Long orgId = EmptyUtil.isNoEmpty(presentBill.getDynamicObject("benefiter")) ? presentBill.getDynamicObject("benefiter").getLong("id") : 0L;
            boolean recCompPresent = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.LC.getId(), orgId, "reccomppresent");
            // When the parameter is off, this bill gets no further checks.
            if (!recCompPresent) {
                continue;
            }
            DynamicObject receiptBillDo = presentBill.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(receiptBillDo)) {
                String creditNo = receiptBillDo.getString("number");
                QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                qFilter.and(new QFilter("number", "=", creditNo));
                // The audited letter of credit is found by number, not by id, and the
                // benefitertype checked below comes from this record.
                DynamicObject letterCreditDo = TmcDataServiceHelper.loadSingle("lc_lettercredit_f7", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(letterCreditDo) && "bos_org".equals(letterCreditDo.getString("benefitertype"))) {
                    String arrivalNo = presentBill.getString("arrivalno");
                    // Both lookups key on arrivalno. The presentation lookup requires audited
                    // status; the arrival lookup accepts any status.
                    QFilter presentFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                    presentFilter.and(new QFilter("arrivalno", "=", arrivalNo));
                    boolean existPresent = TmcDataServiceHelper.exists("lc_present", presentFilter.toArray());
                    QFilter arrivalFilter = new QFilter("arrivalno", "=", arrivalNo);
                    boolean exists = TmcDataServiceHelper.exists("lc_arrival", arrivalFilter.toArray());
                    // Fails only when both exist. For example, an audited presentation with
                    // arrival number N plus an arrival with N blocks the audit, while an arrival
                    // with N alone does not.
                    if (existPresent && exists) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已有相同编号的到单单据，自动生成失败。", "PresentBillAuditValidator_0", "tmc-lc-business", new Object[0]));
                    }
                }
            }
        }
    }
}
