/*
 * Queries the bank for the letter-of-credit applications selected in a list. It reads the JSON id
 * list from the selectRowId operation variable and runs the syncstatus operation on
 * lc_lettercredit for those ids, ignoring the entities passed in.
 */
package kd.tmc.lc.business.opservice.online;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 开证申请单批量查询银行
 */
public class SyncStatusService extends AbstractTmcBizOppService {
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> opMap = getOperationVariable();
        String selectRowId = opMap.get("selectRowId");
        // When no row ids are selected, the method does nothing.
        if (EmptyUtil.isEmpty(selectRowId)) {
            return;
        }
        List<Object> pkIds = SerializationUtils.fromJsonString(selectRowId, List.class);
        TmcOperateServiceHelper.execOperate("syncstatus", "lc_lettercredit", pkIds.toArray(), OperateOption.create());
    }
}
