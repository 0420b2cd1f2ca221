/*
 * Guards the online status sync action for letter-of-credit bills chosen in a list. It takes the
 * chosen ids from the selectRowId operation variable and queries their bebankstatus from
 * lc_lettercredit. It adds an error to the first data entity for each bill whose status equals the
 * TS or TF enum value. Unlike the arrival variant, it compares enum values directly and uses
 * QueryServiceHelper.query rather than TmcDataServiceHelper.load.
 */
package kd.tmc.lc.business.validate.online;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 同步线上状态校验插件
 * 状态为交易成功和交易失败不支持同步。
 */
public class SyncStatusValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, String> opMap = this.getOption().getVariables();
        String selectRowId = opMap.get("selectRowId");
        // If no selection variable is present, no check is made.
        if (EmptyUtil.isEmpty(selectRowId)) {
            return;
        }
        List<Object> pkIds = SerializationUtils.fromJsonString(selectRowId, List.class);
        DynamicObjectCollection letterDyns = QueryServiceHelper.query("lc_lettercredit", "id,bebankstatus",
                new QFilter[] { new QFilter("id", "in", pkIds) });
        if (EmptyUtil.isEmpty(letterDyns)) {
            return;
        }
        for (DynamicObject lcDyn : letterDyns) {
            // A null status is replaced with an empty string before it is compared with the two
            // enum values.
            String beBankStat = Optional.ofNullable(lcDyn.getString("bebankstatus")).orElse("");
            if (BeBillStatusEnum.TS.getValue().equals(beBankStat) || BeBillStatusEnum.TF.getValue().equals(beBankStat)) {
                // The message is added once per blocked bill, always against the first passed
                // entity.
                this.addErrorMessage(dataEntity[0], ResManager.loadKDString("交易成功和交易失败的状态不支持同步，请重新选择。", "SyncStatusValidator_0", "tmc-lc-business", new Object[0]));
            }
        }
    }

}
