/*
 * Runs bank-enterprise services for bills and collects their results. commit and
 * queryBankDealResult reload the given bills and, through runEach, build one service per bill from
 * the factory, execute it and gather the results. pageQuery builds a single service from a
 * parameter map and returns one page.
 */
package kd.tmc.lc.business.opservice.ebservice.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryCreditResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.business.opservice.ebservice.service.EBServiceExecutorFactory;

/**
 * 银企服务入口：逐张单据提交银企、查询银企处理结果，以及分页拉取银行信用证信息
 */
public class EBServiceFacadeImpl {

    /**
     * 提交银企（开证、承兑、付款、拒付、影像下载），每张单据一个服务
     */
    public List<SyncStatusResult> commit(String businessKey, String entityName, List<Long> billIds) {
        // A failed execution becomes a new SyncStatusResult marked as an error, so one bad bill
        // does not stop the rest.
        return runEach(entityName, billIds, bill -> EBOnlineServiceFactory.getOnlineService(businessKey, bill), SyncStatusResult::new);
    }

    /**
     * 查询银企处理结果（openCreditQuery）
     */
    public List<EBResult> queryBankDealResult(String businessKey, String entityName, List<Long> billIds) {
        return runEach(entityName, billIds, bill -> EBOnlineServiceFactory.getQueryService(businessKey, bill), EBResult::new);
    }

    /**
     * 分页查询（queryCredit / queryCreditReceived）：按参数取一页，翻页由调用方决定；未知业务返回null
     */
    public PageQueryCreditResult pageQuery(String businessKey, Map<String, ?> paraMap) {
        // The factory returns null for a business key it does not handle.
        IEBService<PageQueryCreditResult> service = EBOnlineServiceFactory.getOnlineService(businessKey, paraMap);
        if (service == null) {
            return null;
        }
        return EBServiceExecutorFactory.getEBServiceExecutor().execute(service);
    }

    /**
     * Bills without a matching service are skipped. A RuntimeException during execution becomes an
     * error result that carries the exception message (or its toString when the message is null)
     * and the bill id. Null results are dropped, so the returned list can be shorter than billIds.
     */
    private <T extends EBResult> List<T> runEach(String entityName, List<Long> billIds,
                                                 Function<DynamicObject, IEBService<T>> serviceOf, Supplier<T> failed) {
        // 重新加载单据：调用方刚用SQL写入了银企状态，内存中的单据已过期
        DynamicObject[] bills = TmcDataServiceHelper.load(billIds.toArray(), MetadataServiceHelper.getDataEntityType(entityName));
        List<T> results = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            IEBService<T> service = serviceOf.apply(bill);
            if (service == null) {
                continue;
            }
            T result;
            try {
                result = EBServiceExecutorFactory.getEBServiceExecutor().execute(service);
            } catch (RuntimeException e) {
                result = failed.get();
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(e.getMessage() != null ? e.getMessage() : e.toString());
                result.setBankBillId((Long) bill.getPkValue());
            }
            if (result != null) {
                results.add(result);
            }
        }
        return results;
    }
}
