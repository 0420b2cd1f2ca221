/*
 * Checks, before an opening application is unaudited, whether the payment bills behind it allow
 * their write-back to be undone. validate keeps only bills with an empty source type or a
 * cas_paybill source that also have rows in billentry. It sends them together in one call to
 * LetterCreditOpenHelper.writeBackPayInvoke with the unaudit-validate operation value. When the
 * result is not successful, each error or validation info is matched back to its entity by primary
 * key and recorded with addErrorMessage.
 */
package kd.tmc.lc.business.validate.lettercredit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.lc.business.opservice.helper.LetterCreditOpenHelper;

/**
 * 开证申请单反审核校验器
 *
 */
public class LetterCreditOpenUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Appends the fields this check loads to the list from the base selector and returns that same
     * list.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("sourcebilltype");
        sic.add("srcbillid");
        sic.add("creditno");
        sic.add("org");

        sic.add("bank");
        sic.add("currency");
        sic.add("amount");
        sic.add("benefitertype");
        sic.add("benefiterother");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<DynamicObject> letterOpenLists = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject letterCredit = dataEntity.getDataEntity();

            //需要校验是否：cas_paybill走款单、无单据来源
            String sourceBillType = letterCredit.getString("sourcebilltype");
            // A non-empty source type other than cas_paybill is skipped, while an empty source
            // type still goes on to the entry check.
            if (!"cas_paybill".equals(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillType)) {
                continue;
            }

            DynamicObjectCollection entrys = letterCredit.getDynamicObjectCollection("billentry");
            // Bills without entry rows are not sent to the write-back check.
            if (EmptyUtil.isEmpty(entrys)) {
                continue;
            }

            letterOpenLists.add(letterCredit);
        }

        // Returning here means the write-back helper is never called with an empty list.
        if(EmptyUtil.isEmpty(letterOpenLists)){
            return;
        }

        List<Long> billIds = letterOpenLists.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Infos in the result carry only a primary key, so entities are indexed by id to tie each
        // one back to its entity; on a duplicate id the later entity wins.
        Map<Long, ExtendedDataEntity> extendedEntitys = Arrays.stream(dataEntities).filter(o -> billIds.contains(o.getDataEntity().getLong("id")))
                .collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), Function.identity(), (v1, v2) -> v2));

        OperationResult validateRes = LetterCreditOpenHelper.writeBackPayInvoke(letterOpenLists, PayBillWriteBackOperateEnum.UNAUDITVALIDATE.getValue());
        if(!EmptyUtil.isEmpty(validateRes) && !validateRes.isSuccess()){
            List<IOperateInfo> errorInfos = validateRes.getAllErrorOrValidateInfo();
            for(IOperateInfo errorInfo : errorInfos){
                // When an individual info has no message of its own, the result's overall message
                // is used instead.
                String message = EmptyUtil.isEmpty(errorInfo.getMessage()) ? validateRes.getMessage() : errorInfo.getMessage();
                ExtendedDataEntity dataEntity = extendedEntitys.get(errorInfo.getPkValue());
                // Infos whose key matches none of the selected bills are dropped.
                if(EmptyUtil.isEmpty(dataEntity)){
                    continue;
                }

                addErrorMessage(dataEntity, message);
            }
        }
    }
}
