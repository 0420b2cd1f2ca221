/*
 * Base operation for submitting arrival documents to the bank-enterprise service; each subclass
 * supplies the submit type. process runs first. It uses one guarded SQL update to move every
 * selected arrival from a blank bank status to in-process. It then adds one commit row per arrival
 * and saves. afterProcess then sends all arrivals to the bank service and turns every error or
 * rollback result into one exception. Both steps skip their own work unless the operation variable
 * EXECUTE_COMMITBE_SERVICE is set.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.util.ArrayList;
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
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.lc.business.opservice.ebservice.api.EBServiceFacadeImpl;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;

/**
 * 到单-提交银企（承兑、付款、拒付）
 */
public abstract class AbstractArrivalCommitBeService extends AbstractTmcBizOppService {

    /**
     * 银企提交类型
     */
    protected abstract String getCommitBeType();

    /**
     * Adds the commit entry and its two fields to the loaded bills, so process can append rows to
     * them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("commitentry");
        selector.add("batchseqid");
        selector.add("committime");
        return selector;
    }

    /**
     * 付款、拒付：线上且银企状态为空的到单置为处理中，并登记一次提交记录
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<String, String> opMap = this.getOperationVariable();
        // Without this operation variable the operation makes no bank submission at all;
        // afterProcess checks the same flag.
        if (EmptyUtil.isEmpty(opMap.get("EXECUTE_COMMITBE_SERVICE"))) {
            return;
        }
        String opeType = opMap.get("OPETYPE");
        // When the caller gives no operation type, it is derived from the submit type: the payment
        // credit type maps to payment, and any other type maps to protest.
        if (EmptyUtil.isEmpty(opeType)) {
            opeType = EBOnlineServiceFactory.LCPAYMENT_CREDIT.equals(getCommitBeType()) ? ArrivalWayEnum.PAYMENT.getValue() : ArrivalWayEnum.PROTEST.getValue();
        }
        // The parameters must follow the placeholder order: status, time and type for the SET
        // part, then one id per bill, then the channel and the blank status for the WHERE part.
        List<Object> params = new ArrayList<>(Arrays.asList(BeBillStatusEnum.OS.getValue(), new Date(), opeType));
        Arrays.stream(dataEntities).forEach(s -> params.add(s.getPkValue()));
        params.add(TradeChannelEnum.ONLINE.getValue());
        params.add(" ");
        // The WHERE clause acts as a guard. Only online rows whose bank status is still a single
        // space move to in-process, so a bill that was already submitted or is offline is not
        // touched.
        String sql = "update t_lc_arrival_e set fbebankstatus = ?, fsubmittime = ?, fopetype = ? where fid in ("
                + String.join(",", Collections.nCopies(dataEntities.length, "?")) + ") and ftradechannel = ? and fbebankstatus = ?";
        int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(params.toArray()));
        // The batch is rejected unless the update hit exactly one row per bill. For example, if
        // three bills are given and one is already in process, only two rows change and the
        // operation throws.
        if (result.length < 1 || result[0] != dataEntities.length) {
            throw new KDBizException(ResManager.loadKDString("有未完成的到单业务单据, 不允许再次提交银企。", "AbstractArrivalCommitBeService_0",
                    "tmc-lc-business", new Object[0]));
        }
        // Each submission gets its own commit row with a fresh global id and the current time;
        // earlier rows are kept.
        for (DynamicObject arrival : dataEntities) {
            DynamicObjectCollection entry = arrival.getDynamicObjectCollection("commitentry");
            DynamicObject row = entry.addNew();
            row.set("batchseqid", DBServiceHelper.genGlobalLongId());
            row.set("committime", new Date());
        }
        // Persists the new commit rows; the status columns were set by the SQL above.
        SaveServiceHelper.save(dataEntities);
    }

    /**
     * 提交银企，失败与回滚的信息合并抛出
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        if (EmptyUtil.isEmpty(this.getOperationVariable().get("EXECUTE_COMMITBE_SERVICE"))) {
            return;
        }
        // Ids are read as Long. The entity name comes from the first bill, so the array must be
        // non-empty and hold a single entity type.
        List<Long> idList = Arrays.stream(dataEntities).map(s -> (Long) s.getPkValue()).collect(Collectors.toList());
        List<SyncStatusResult> result = new EBServiceFacadeImpl().commit(getCommitBeType(),
                dataEntities[0].getDataEntityType().getName(), idList);
        StringBuilder errMsg = new StringBuilder();
        for (SyncStatusResult errResult : result) {
            // Only error and rollback results count; other status codes pass silently. Messages
            // are joined with a space.
            if (errResult.getStatusCode() == EBResultStatusCode.ERROR || errResult.getStatusCode() == EBResultStatusCode.ROLLBACK) {
                errMsg.append(errResult.getErrMsg()).append(' ');
            }
        }
        if (errMsg.length() > 0) {
            throw new KDBizException(errMsg.toString());
        }
    }
}
