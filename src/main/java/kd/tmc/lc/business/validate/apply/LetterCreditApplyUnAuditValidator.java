/*
 * Checks whether letter credit applications may be un-audited, adding errors per bill. Any bill
 * with a linked letter credit first needs that letter credit to be registered or repealed.
 * Amendment bills must also be the latest change in the letter credit's change history, have no
 * saved or submitted application on the same letter credit, and have no arrival records. Repeal
 * bills need the letter credit to be repealed. Close bills are always rejected.
 */
package kd.tmc.lc.business.validate.apply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.LetterBizTypeEnum;
import kd.tmc.lc.common.enums.LetterCreditStatusEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

public class LetterCreditApplyUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds biztype, billstatus and billno to the parent's field list.
        List<String> selector =  super.getSelector();
        selector.add("biztype");
        selector.add("billstatus");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject applyBill = dataEntity.getDataEntity();
            String bizType = applyBill.getString("biztype");
            DynamicObject letterCredit = applyBill.getDynamicObject("lettercredit");
            // Applies to every business type. A bill with no linked letter credit skips this
            // status check.
            if(EmptyUtil.isNoEmpty(letterCredit)
                    && !LetterCreditStatusEnum.DONE_REGISTER.getValue().equals(letterCredit.getString("creditstatus"))
                    && !LetterCreditStatusEnum.DONE_REPEAL.getValue().equals(letterCredit.getString("creditstatus")) ) {
                addErrorMessage(dataEntity,ResManager.loadKDString("信用证状态非已登记，不能反审核。",
                        "LetterCreditApplyUnAuditValidator_5", "tmc-lc-business", new Object[0]));
            }
            if(LetterBizTypeEnum.EDIT_CARD.getValue().equals(bizType)) {
                //1.不是最后改证申请时(通过改证信息历史判断)
                DynamicObject history = BillChangeHistoryHelper.getLastChangeHistoryByApplyId((Long) applyBill.getPkValue(), "lc_lettercredit");
                if(EmptyUtil.isEmpty(history)) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("不是最后改证申请,不允许反审核。",
                            "LetterCreditApplyUnAuditValidator_1", "tmc-lc-business", new Object[0]));
                }

                //2.最后一次改证申请对应的信用证存在未审核完毕的改证申请时,不允许反审核
                QFilter qFilter=new QFilter("billstatus", "in",new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()});
                qFilter.and("lettercredit","=",letterCredit.getPkValue());
                DynamicObjectCollection submitApply = QueryServiceHelper.query("lc_bizapply", "billno", qFilter.toArray());
                if(EmptyUtil.isNoEmpty(submitApply)) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("存在在途的改证申请[%s],不允许反审核。",
                            "LetterCreditApplyUnAuditValidator_4", "tmc-lc-business", submitApply.get(0).getString("billno")));
                }

                //3.信用证存在到单信息时不允许反审核
                boolean isHaveArrival=LetterCreditHelper.isHaveArrival(letterCredit);
                if(isHaveArrival) {
                    addErrorMessage(dataEntity,ResManager.loadKDString("信用证已经存在到单信息，不允许反审核改证申请单。",
                            "LetterCreditApplyUnAuditValidator_3", "tmc-lc-business", new Object[0]));
                }
            } else if(LetterBizTypeEnum.REPEAL_CARD.getValue().equals(bizType)) {
                //1.信用证处于已撤证时可操作反审核
                if(!LetterCreditStatusEnum.DONE_REPEAL.getValue().equals(letterCredit.getString("creditstatus"))) {
					addErrorMessage(dataEntity, ResManager.loadKDString("信用证状态不为已撤证。", "LetterCreditApplyUnAuditValidator_6",
							"tmc-lc-business", LetterBizTypeEnum.REPEAL_CARD.getName()));
                }
            } else if(LetterBizTypeEnum.CLOSE_CARD.getValue().equals(bizType)) {
				// Close applications are always refused, whatever the letter credit's state.
				addErrorMessage(dataEntity, ResManager.loadKDString("%s的业务申请，不允许再做反审核。", "LetterCreditApplyUnAuditValidator_2",
						"tmc-lc-business", LetterBizTypeEnum.CLOSE_CARD.getName()));
            }
        }
    }

}
