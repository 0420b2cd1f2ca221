/*
 * Submits the acceptance information of online arrival bills. process runs only when the operation
 * variable EXECUTE_COMMITBE_SERVICE is set. It marks all selected bills as sent in one SQL update
 * and rejects the batch if any bill could not be marked. It then adds a commit entry row to each
 * bill and saves them.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

/**
 * 到单-提交承兑信息
 */
public class ArrivalCommitAcceptService extends AbstractArrivalCommitBeService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> opMap = this.getOperationVariable();
        if (EmptyUtil.isEmpty(opMap.get("EXECUTE_COMMITBE_SERVICE"))) {
            return;
        }
        String opeType  = opMap.get("OPETYPE");
        //校验
        List<Long> idList = Arrays.stream(dataEntities).map(s -> (Long) s.getPkValue()).collect(Collectors.toList());
        // A row changes only if it is online and its acceptance status is still blank, so a bill
        // already in progress is not marked again. All ids go into one statement, which runs once
        // with the current time and the requested operation type.
        String sql = "update t_lc_arrival_e set facceptbebankstatus = 'OS', facceptsubmittime = ?, fopetype= ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and ftradechannel ='online' and facceptbebankstatus = ' '";
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{new Date(), opeType}));
        // Example: with three bills where one is already sent, the update count is 2, not 3, so
        // the call throws.
        if (result.length < 1 || result[0] != idList.size()) {
            throw new KDBizException(ResManager.loadKDString("有未完成的到单业务单据, 不允许再次提交银企。", "AbstractArrivalCommitBeService_0",
                    "tmc-lc-business", new Object[0]));
        }
        for(DynamicObject arrival : dataEntities){
            DynamicObjectCollection entry = arrival.getDynamicObjectCollection("commitentry");
            DynamicObject row = entry.addNew();
            row.set("batchseqid", DBServiceHelper.genGlobalLongId());
            row.set("committime", new Date());
        }
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    protected String getCommitBeType() {
        return EBOnlineServiceFactory.LCACEPT_CREDIT;
    }

}
