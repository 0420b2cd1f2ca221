/*
 * Runs when letter credits are audited. For each credit it first writes the credit back onto the
 * business apply bill named by creditapplyno, then clears isclosed. When the beneficiary is an
 * internal organization with the receipt feature on, and no lc_receipt exists for its creditno, it
 * pushes receipt bills, clears their contact, submits and audits them, and removes the push
 * relation.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * @Description 信用证审核后端服务， 若信用证受益人为组织，则自动下推信用证回单
 */
public class LetterCreditAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("org");
        sic.add("benefitertype");
        sic.add("benefiter");
        sic.add("creditapplyno");
        sic.add("isclosed");
        sic.add("applyreason");
        sic.add("tradechannel");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject letterCredit : dataEntities) {
            // 更新信用证业务申请单的信用证
            String creditApplyNo = letterCredit.getString("creditapplyno");
            if(EmptyUtil.isNoEmpty(creditApplyNo)) {
                QFilter filter = new QFilter("billno", "=", creditApplyNo);
                // Loads the apply bill by bill number and saves it straight away, so each credit
                // with an apply number costs one load and one save.
                DynamicObject applyBill = TmcDataServiceHelper.loadSingle("lc_bizapply","id,lettercredit",filter.toArray());
                applyBill.set("lettercredit", letterCredit);
                TmcDataServiceHelper.save(new DynamicObject[] {applyBill});
            }

            // Set on every credit, before the beneficiary check below can skip it.
            letterCredit.set("isclosed", false);
            // 信用证受益人为企业内部公司，自动下推“企业信用证回单”
            String benefitType = letterCredit.getString("benefitertype");
            // Both conditions must hold. Because of short-circuit evaluation, recCreditSwitch,
            // which reads benefiter as an organization, runs only for bos_org beneficiaries.
            if (!"bos_org".equals(benefitType) || !recCreditSwitch(letterCredit)) {
                continue;
            }
            String creditNo = letterCredit.getString("creditno");
            QFilter receiptFilter = new QFilter("creditno", "=", creditNo);
            // Checking by creditno keeps repeated audits of the same credit number from creating a
            // second receipt.
            boolean exists = TmcDataServiceHelper.exists("lc_receipt", receiptFilter.toArray());
            if (!exists) {
                DynamicObject[] receiptBills = TmcBotpHelper.push(letterCredit, "lc_receipt");
                if (EmptyUtil.isEmpty(receiptBills)) {
                    continue;
                }
                for (DynamicObject receiptBill : receiptBills) {
                    // 清空业务联系人
                    receiptBill.set("bizcontactor", null);
                }
                OperateOption option = OperateOption.create();
                // The same option, with WF set to TRUE, is passed to both submit and audit.
                option.setVariableValue("WF", "TRUE");
                OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "lc_receipt", receiptBills, option);
                // Only the ids that submitted successfully are audited. Nothing is audited when
                // submit fails or returns no ids.
                if(submitResult.isSuccess() && !EmptyUtil.isEmpty(submitResult.getSuccessPkIds())) {
                    TmcOperateServiceHelper.execOperate("audit", "lc_receipt", submitResult.getSuccessPkIds().toArray(), option);

                    // Removes the relation between the credit id and only the first successful
                    // receipt id.
                    TmcBotpHelper.deleteRation("lc_receipt",letterCredit.getLong("id"),(Long) submitResult.getSuccessPkIds().get(0));
                }
            }
        }
    }

    /**
     * 判断是否使用回单功能
     */
    private boolean recCreditSwitch(DynamicObject letterCredit) {
        // Takes the beneficiary organization's id and leaves the decision to
        // LetterCreditHelper.checkRecCompCredit.
        Long orgId = letterCredit.getDynamicObject("benefiter").getLong("id");
        return LetterCreditHelper.checkRecCompCredit(letterCredit, orgId);
    }

}
