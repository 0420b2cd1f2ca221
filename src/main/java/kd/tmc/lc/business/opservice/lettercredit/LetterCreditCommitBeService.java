/*
 * Sends letter credits to the bank-enterprise service. process claims the bills with a single
 * conditional SQL update that moves only online bills with a blank bebankstatus to the OS status
 * and stamps fsubmittime. If fewer rows change than ids were given, the operation fails.
 * afterProcess then commits the same ids through EBServiceFacadeImpl and throws one exception that
 * gathers every error or rollback message.
 */
package kd.tmc.lc.business.opservice.lettercredit;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.lc.business.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * 发送银企
 */
public class LetterCreditCommitBeService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bebankstatus");
        return selector;
    }

    /**
     * 只允许银企状态为空的线上单据发送银企
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Reads the first entity's alias, so the batch must be non-empty and all of one entity
        // type.
        List<Long> idList = Arrays.stream(dataEntities).map(s -> (Long) s.getPkValue()).collect(Collectors.toList());
        String tableName = dataEntities[0].getDataEntityType().getAlias();
        // The table is the entity alias plus "_b", and the ids are inlined into the IN list. The
        // status, time and channel are bound as parameters.
        String sql = "update " + tableName + "_b set fbebankstatus = ?, fsubmittime = ? where fid in (" + TmcBusinessBaseHelper.idListToString(idList)
                + ") and ftradechannel = ?" + " and fbebankstatus = ' ' " ;
        // Only one parameter set is passed, so result[0] is the affected-row count of that single
        // statement.
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{BeBillStatusEnum.OS.getValue(), new Date(), TradeChannelEnum.ONLINE.getValue()}));
        // For example, with 3 ids where one bill is offline or already has a bank status, 2 rows
        // change, 2 is not 3, and the whole submit is rejected.
        if (result.length < 1 || result[0] != idList.size()) {
            throw new KDBizException(ResManager.loadKDString("有未完成的开证业务单据, 不允许再次提交银企。", "LetterCreditCommitBeService_0", "tmc-lc-business", new Object[0]));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        List<Long> billIdList = Arrays.stream(dataEntities).map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
        // Commits under the open-credit key, using the entity name and all bill ids of the batch.
        List<SyncStatusResult> result = new EBServiceFacadeImpl().commit(EBOnlineServiceFactory.LCOPEN_CREDIT_KEY, dataEntities[0].getDataEntityType().getName(), billIdList);
        // Only ERROR and ROLLBACK results count as failures; every other status code passes.
        List<SyncStatusResult> errList = result.stream().filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK).collect(Collectors.toList());
        StringBuilder errMsg = new StringBuilder();
        for (SyncStatusResult errResult : errList) {
            errMsg.append(errResult.getErrMsg()).append(' ');
        }
        // All failure messages are joined with spaces into a single exception.
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
