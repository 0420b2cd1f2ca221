/*
 * Starts a bank file download for arrival notices in two stages. process claims the rows by
 * switching ffilestatus to the in-progress value with one SQL update, and it aborts if any
 * selected row could not be claimed. afterProcess then submits the ids to the bank service through
 * EBServiceFacadeImpl and fails on ERROR or ROLLBACK results.
 */
package kd.tmc.lc.business.opservice.online;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.lc.business.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.enums.FileDownloadStatusEnum;

public class ArrOnlineDownloadFileService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> idList = Arrays.stream(dataEntities).map(s -> (Long) s.getPkValue()).collect(Collectors.toList());
        // The table name comes from the first entity's alias, so the array must be non-empty and
        // all entities must share one type.
        String tableName = dataEntities[0].getDataEntityType().getAlias();
        // Only rows whose ffilestatus still equals the literal in the WHERE clause are updated, so
        // a row already marked as downloading is not counted.
        String sql = "update " + tableName + " set ffilestatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and ffilestatus = ' ' ";
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{FileDownloadStatusEnum.DONING.getValue()}));

        // Example: with three bills where one is already downloading, two rows are updated; 2
        // differs from 3, so the operation stops with the localized message.
        if (result.length < 1 || result[0] != idList.size()) {
            throw new KDBizException(ResManager.loadKDString("有未完成的文件下载服务, 不允许再次下载文件。",
                    "ArrOnlineDownloadFileService_1", "tmc-lc-business", new Object[0]));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        List<Long> billIdList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        // One commit covers every bill id, under the ARRIVAL_DOWNLOADFILE key and the entity name
        // of the first element.
        List<SyncStatusResult> result = new EBServiceFacadeImpl().commit(EBOnlineServiceFactory.ARRIVAL_DOWNLOADFILE,
                dataEntities[0].getDataEntityType().getName(), billIdList);
        // Only ERROR and ROLLBACK results fail the operation, with their messages joined by spaces.
        List<SyncStatusResult> errList = result.stream().filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK)
                .collect(Collectors.toList());
        StringBuilder errMsg = new StringBuilder();
        for (SyncStatusResult errResult : errList) {
            errMsg.append(errResult.getErrMsg()).append(' ');
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
