/*
 * Guards the online status sync action for arrival bills chosen in a list. validate reads the
 * chosen primary keys as a JSON list from the selectRowId operation variable and loads those
 * lc_arrival records. It adds an error to the first data entity for each record whose relevant
 * bank status passes isTS or isTF. Arrivals whose opetype passes ArrivalWayEnum.isAccept are
 * judged by acceptbebankstatus; all others are judged by bebankstatus.
 */
package kd.tmc.lc.business.validate.online;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalWayEnum;

/**
 * @Description 同步线上状态校验插件（到单）
 * 状态为交易成功和交易失败不支持同步。
 */
public class SyncStatusArrivalValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, String> opMap = this.getOption().getVariables();
        String selectRowId = opMap.get("selectRowId");
        // If the selectRowId variable is absent, nothing is checked.
        if (EmptyUtil.isEmpty(selectRowId)) {
            return;
        }
        // The variable is expected to hold a JSON array of ids, such as [101,102], which goes
        // straight into the id in-filter.
        List<Object> pkIds = SerializationUtils.fromJsonString(selectRowId, List.class);
        DynamicObject[] arrivalDyns = TmcDataServiceHelper.load("lc_arrival", "id,bebankstatus,acceptbebankstatus,opetype",
                new QFilter[] { new QFilter("id", "in", pkIds) }, "");
        if (EmptyUtil.isEmpty(arrivalDyns)) {
            return;
        }
        for (DynamicObject arrivalDyn : arrivalDyns) {
            String opeType = arrivalDyn.getString("opetype");
            // Null statuses are replaced with empty strings, so the checks below always receive
            // non-null text.
            String beBankStat = Optional.ofNullable(arrivalDyn.getString("bebankstatus")).orElse("");
            String acptBeBankStat = Optional.ofNullable(arrivalDyn.getString("acceptbebankstatus")).orElse("");
            // Each record's opetype decides which status field is used. For example, an accept-way
            // arrival whose bebankstatus passes isTS is still allowed if its acceptbebankstatus
            // passes neither isTS nor isTF.
            if (!ArrivalWayEnum.isAccept(opeType) && (BeBillStatusEnum.isTS(beBankStat) || BeBillStatusEnum.isTF(beBankStat))
                    || (ArrivalWayEnum.isAccept(opeType) && (BeBillStatusEnum.isTS(acptBeBankStat) || BeBillStatusEnum.isTF(acptBeBankStat)))) {
                // Errors are attached to dataEntity[0] because the selection comes from the
                // variable. Several blocked records add the same message several times.
                this.addErrorMessage(dataEntity[0], ResManager.loadKDString("交易成功和交易失败的状态不支持同步，请重新选择。", "SyncStatusValidator_0", "tmc-lc-business", new Object[0]));
            }
        }
    }

}
