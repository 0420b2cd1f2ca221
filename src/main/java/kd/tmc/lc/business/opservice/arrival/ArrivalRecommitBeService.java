/*
 * Resubmits arrival bills whose last bank submission failed. process resets each bill's submission
 * status in the database, adds a commit entry row to every bill and saves them. afterProcess then
 * sends each bill to the bank service again, choosing the commit type from the bill's operation
 * type, and throws the collected error messages.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.lc.business.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.enums.ArrivalWayEnum;

/**
 * @Description: 到单-重新提交前处理
 */
public class ArrivalRecommitBeService extends AbstractTmcBizOppService{
    @Override
    public List<String> getSelector() {
        List<String> selectProperties = super.getSelector();
        // opetype chooses both the SQL branch and the commit type, and process writes commitentry
        // and its fields.
        selectProperties.add("opetype");
        selectProperties.add("commitentry");
        selectProperties.add("batchseqid");
        selectProperties.add("committime");
        return selectProperties;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject arrival : dataEntities){
            String sql;
            // Acceptance uses its own status, time and message columns, and every other type uses
            // the general ones.
            if(ArrivalWayEnum.isAccept(arrival.getString("opetype"))){
                // Only an online bill whose status is 'TF' matches. It is flagged as resubmitted,
                // moved to 'OS' with a new submit time, and its previous return message is
                // blanked.
                sql = "update t_lc_arrival_e set fisresubmit='1', facceptbebankstatus = 'OS', facceptsubmittime = ?,facceptreturnmsg=' ' where fid = ? and ftradechannel ='online' and facceptbebankstatus = 'TF'";
            }else{
                sql = "update t_lc_arrival_e set fisresubmit='1', fbebankstatus = 'OS', fsubmittime = ?,freturnmsg=' ' where fid = ? and ftradechannel ='online'  and fbebankstatus = 'TF'";
            }
            int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[]{new Date(), arrival.getPkValue()}));
            // Exactly one row must change. For example, a bill already at 'OS' updates 0 rows, and
            // the operation stops here before any entry row is added or saved.
            if(result.length != 1 || result[0] != 1){
                throw new KDBizException(ResManager.loadKDString("有未完成的到单业务单据, 不允许再次提交银企。", "AbstractArrivalCommitBeService_0",
                        "tmc-lc-business", new Object[0]));
            }

        }
        // Entry rows are added only after every bill has passed its update, so a failure above
        // adds no entry row to any bill.
        for(DynamicObject arrival : dataEntities){
            DynamicObjectCollection entry = arrival.getDynamicObjectCollection("commitentry");
            DynamicObject row = entry.addNew();
            row.set("batchseqid",DBServiceHelper.genGlobalLongId());
            row.set("committime",new Date());
        }
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 重新提交成功后，进一步提交后续业务
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity:dataEntities){

        EBServiceFacadeImpl eBServiceFacade = new EBServiceFacadeImpl();
        // The entity name comes from the first bill, and only this bill's id is sent.
        List<SyncStatusResult> result = eBServiceFacade.commit(getCommitBeType(dataEntity.getString("opetype")), dataEntities[0].getDataEntityType().getName(),
                Collections.singletonList(dataEntity.getLong("id")));
        // Statuses other than ERROR and ROLLBACK count as success. The messages of the failing
        // results are joined with spaces and thrown as one exception.
        List<SyncStatusResult> errList = result.stream().filter(o -> o.getStatusCode() == EBResultStatusCode.ERROR || o.getStatusCode() == EBResultStatusCode.ROLLBACK).collect(Collectors.toList());
        StringBuilder errMsg = new StringBuilder();
        for(SyncStatusResult errResult:errList){
            errMsg.append(errResult.getErrMsg()).append(' ');
        }
        if(errMsg.length()>0){
            throw new KDBizException(errMsg.toString());
        }
        }
    }

    /**
     * Maps accept, payment and protest to their commit type constants; any other value leaves the
     * result as an empty string.
     */
    private String getCommitBeType(String opeType) {
        String result="";
        switch(opeType){
            case "accept":
                result=EBOnlineServiceFactory.LCACEPT_CREDIT;
                break;
            case "payment":
                result=EBOnlineServiceFactory.LCPAYMENT_CREDIT;
                break;
            case "protest":
                result=EBOnlineServiceFactory.LCREFUSE_CREDIT;
                break;
        }
        return result;
    }

}
