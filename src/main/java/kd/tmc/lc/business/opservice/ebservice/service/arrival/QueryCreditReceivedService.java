/*
 * Fetches one page of received-document records for letters of credit from the bank channel and
 * mirrors them into the online-result entity for the queried org, bank type, optional credit
 * number and business-date window. The request builder and the result handling both read the same
 * parameter map, so the query sent to the bank and the local delete filter always use the same
 * values. handleResultBody parses the reply and puts paging data on ebResult. It then maps
 * currency codes to ids and links each detail to an existing arrival bill. It saves one new record
 * per detail and, for the CCB bank type only, queues a file download on a pool thread.
 */
package kd.tmc.lc.business.opservice.ebservice.service.arrival;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryCreditResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.QueryCreditReceivedReponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.QueryCreditReceivedReponseDetail;
import kd.tmc.lc.business.opservice.ebservice.request.QueryCreditReceivedRequestBuilder;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival.QueryCreditReceivedDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

/**
 * 功能：在线查询信用证到单信息
 */
public class QueryCreditReceivedService implements IEBService<PageQueryCreditResult> {

    /**
     * Every value is read as a String: "org" and "bank" are parsed as Long ids,
     * "startdate"/"enddate" use the yyyyMMdd format, and "creditno" and "pageNum" are optional.
     */
    private Map paraMap;    //存放请求参数
    private PageQueryCreditResult ebResult;   //请求返回结果实体
    private static final Log LOG = LogFactory.getLog(QueryCreditReceivedService.class);

    public QueryCreditReceivedService(Map paraMap) {
        this.paraMap = paraMap;
        this.ebResult = new PageQueryCreditResult();        //避免空指针问题，先赋值一个空的返回对象
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void rollback(String errMsg, Exception e) {

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {

        // Any channel failure marks the result as an error with keep flag "1", whatever the body
        // holds.
        ebResult.setStatusCode(EBResultStatusCode.ERROR);
        ebResult.setKeepFlag("1");

        LOG.info("本批次从银行同步数据异常，异常信息：{}",errMsg);

        // If the body parses to nothing, the empty check below throws the same message used for an
        // empty detail list.
        JSONObject bodyJson = JSON.parseObject(resultBody);


        String msg = ResManager.loadKDString("在线获取信用证信息时，银企返回的明细为空！详情请查看同步日志。","QueryCreditService_0", "tmc-lc-business");

        if(EmptyUtil.isEmpty(bodyJson)){
            throw new KDBizException(msg);
        }

        // The receivedCredits node is re-serialised and parsed as a list, so a missing node or an
        // empty array both lead to the exception.
        String detailStr = JSONObject.toJSONString(bodyJson.get("receivedCredits"));
        List<JSONObject> detailList = JSONObject.parseArray(detailStr, JSONObject.class);
        // When the body does hold details, the method returns normally and the ERROR status set
        // above stays.
        if(EmptyUtil.isEmpty(detailList)){
            throw new KDBizException(msg);
        }
        
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Parsing also copies keepFlag and pageNum into ebResult before the empty check, so paging
        // data is kept even for an empty page.
        List<QueryCreditReceivedReponseDetail> detailList = getQueryCreReceResponseDetails(resultBody);
        // An empty page deletes nothing, saves nothing and does not set SUCCESS.
        if(EmptyUtil.isEmpty(detailList)){
            return;
        }
        LOG.info("本批次从银行拉回数据{}条",detailList.size());

        Map<String, Long> currencyNumToIdMap = turnCurrencyNumToId(detailList);        //币种从编码转id Map

        List<DynamicObject> arrQueryResultList = new ArrayList<>(detailList.size());

        // A missing or empty "org" becomes 0L. Non-numeric text throws NumberFormatException, and
        // the "bank" value below is handled the same way.
        Long orgId = Optional.ofNullable((String)paraMap.get("org")).filter(r -> EmptyUtil.isNoEmpty(r)).map(r -> Long.valueOf(r)).orElse(0L);
        LOG.info("本批次处理组织id={}",orgId);
        QFilter qFilter = new QFilter("org", "=", orgId);
        Long bankType = Optional.ofNullable((String)paraMap.get("bank")).filter(r -> EmptyUtil.isNoEmpty(r)).map(r -> Long.valueOf(r)).orElse(0L);
        qFilter.and(new QFilter("banktype", "=", bankType));
        String creditNo = (String)paraMap.get("creditno");
        if(EmptyUtil.isNoEmpty(creditNo)){
            qFilter.and(new QFilter("creditno", "=", creditNo));
        }

        Date startDate;
        // For CCB only startdate is used, as a single-day equality on bizdate, and enddate is
        // ignored. Other bank types get an inclusive startdate..enddate range.
        if(OnlineServiceHelper.CCB_BANKTYPE.equals(bankType)){        //建行查询条件是单日查询
            startDate = DateUtils.stringToDate((String) paraMap.get("startdate"), "yyyyMMdd");
            qFilter.and(new QFilter("bizdate", "=", startDate));
        }else{
            startDate = DateUtils.stringToDate((String) paraMap.get("startdate"), "yyyyMMdd");
            qFilter.and(new QFilter("bizdate", ">=", startDate));
            Date enddate = DateUtils.stringToDate((String) paraMap.get("enddate"), "yyyyMMdd");
            qFilter.and(new QFilter("bizdate", "<=", enddate));
        }
        //1.1 先删除本地已有数据 (on the first page only, so later pages keep what the earlier ones saved)
        if("1".equals(paraMap.getOrDefault("pageNum", "1"))){
            DeleteServiceHelper.delete(this.getEntityName(),qFilter.toArray());
        }
        //1.2 查询本地已有数据的单据编号
        Map<String,String> lcBillNoMap = getDbLcBillNo(detailList,orgId,bankType);

        for (QueryCreditReceivedReponseDetail detail : detailList) {
            // Each detail becomes its own new record, so repeated details in one reply are saved
            // more than once.
            buildOnlineResultMapping(currencyNumToIdMap, detail, arrQueryResultList,lcBillNoMap);
        }

        //2 保存
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", this.getEntityName(),
                arrQueryResultList.toArray(new DynamicObject[0]), OperateOption.create());

        //3 异步下载文件
        if(OnlineServiceHelper.CCB_BANKTYPE.equals(bankType)){
            // The download runs on a pool thread with the current request context, so this method
            // returns without waiting for the files.
            ThreadPools.executeOnceIncludeRequestContext("downloadfile",
                    () -> TmcOperateServiceHelper.execOperateWithoutThrow("downloadfile", this.getEntityName(),
                            saveResult.getSuccessPkIds ().toArray(), OperateOption.create()));
        }

        // SUCCESS is set only after the save call returns.
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
        LOG.info("本批次从银行同步更新数据成功。");
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The data source gets the same paraMap that drives the local filter in handleResultBody.
        QueryCreditReceivedDataSource dataSource = new QueryCreditReceivedDataSource(paraMap);
        return new QueryCreditReceivedRequestBuilder(dataSource, EBOnlineServiceFactory.LCQUERY_CREDIT_RECEIVED, "reply");
    }


    @Override
    public String getEntityName() {
        // This entity is used for the delete, new records, save, the bank log and the download
        // operation.
        return "lc_arronlineresult";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setEntityName(this.getEntityName());
        return logInfo;
    }

    @Override
    public PageQueryCreditResult getEBResult() {
        return this.ebResult;
    }


    @Override
    public Long getBankCateId() {
        return null;
    }


    /**
     * 获取 在线信用证中明细对象
     * @param resultBody json结果
     * @return 返回 List<QueryCreditReceivedReponseDetail>
     */
    private List<QueryCreditReceivedReponseDetail> getQueryCreReceResponseDetails(String resultBody) {
        //解析json。取返回明细内容receivedCredits
        QueryCreditReceivedReponseBody responseBody = JSON.parseObject(resultBody, QueryCreditReceivedReponseBody.class);
        // getReceivedCredits may be null or empty, and the caller checks for both.
        List<QueryCreditReceivedReponseDetail> detailList = responseBody.getReceivedCredits();

        ebResult.setKeepFlag(responseBody.getKeepFlag());
        ebResult.setPageNum(responseBody.getPageNum());
        return detailList;
    }


    private Map<String, Long> turnCurrencyNumToId(List<QueryCreditReceivedReponseDetail> detailList) {
        // Codes are de-duplicated. A code with no bd_currency row is absent from the map, which
        // leaves billcurrency null.
        Set<String> currencyNumber = detailList.stream().map(r -> r.getCurrency()).collect(Collectors.toSet());
        QFilter currencyFilter = new QFilter("number", "in", currencyNumber);
        DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency", "id,number", new QFilter[]{currencyFilter});

        // Collectors.toMap throws IllegalStateException if two bd_currency rows share a number.
        return bdCurrency.stream().collect(Collectors.toMap(r -> r.getString("number"), r -> r.getLong("id")));
    }

    /**
     * 接口返回数据 映射 在线查询结果 字段。准备数据
     */
    private void buildOnlineResultMapping(Map<String, Long> currencyNumToIdMap, QueryCreditReceivedReponseDetail detail,
                                          List<DynamicObject> arrQueryResultList,Map<String,String> lcBillNoMap) {

        // A fresh object is always built and existing rows are never updated. Replacing old data
        // relies on the first-page delete in handleResultBody.
        DynamicObject onlineLc = BusinessDataServiceHelper.newDynamicObject(this.getEntityName());

        // org and banktype are set from the raw String parameters, not from the parsed Long
        // values.
        onlineLc.set("org", paraMap.get("org"));

        String currencyCode = detail.getCurrency();
        onlineLc.set("billcurrency", currencyNumToIdMap.get(currencyCode));      //币种【编码转id】

        onlineLc.set("banktype", paraMap.get("bank"));      //银行类别

        onlineLc.set("creditno", detail.getCreditNo());     //信用证编号

        onlineLc.set("receivedno", detail.getReceivedNo()); //到单号码

        // A null or empty amount defaults to "0", while non-numeric text throws
        // NumberFormatException. The bank charge and contract amount follow the same rule.
        String amount = Optional.ofNullable(detail.getAmount()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("amount", new BigDecimal(amount)); //到单金额（票面金额）

        String bankCharge = Optional.ofNullable(detail.getPrsBankCharge()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("prsbankcharge", new BigDecimal(bankCharge));      //银行承兑汇票承兑手续费

        onlineLc.set("currency", currencyCode);     //到单币种

        onlineLc.set("opendate", detail.getOpenDate());     //开证日期

        onlineLc.set("contractno", detail.getContractNo());     //合同号码

        String contractAmt = Optional.ofNullable(detail.getContractAmount()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("contractamount", new BigDecimal(contractAmt));     //合同金额

        onlineLc.set("credittype", detail.getCreditType()); //信用证类型

        onlineLc.set("receivedflag", detail.getReceivedFlag()); //到调标识

        onlineLc.set("fbankname", detail.getfBankName());     //议付行名称

        onlineLc.set("fbankcnapscode", detail.getfBankCnapsCode()); //议付行CNAPS号码

        onlineLc.set("fdate", detail.getfDate()); //议付日期

        String arrivalDate = detail.getrDate();
        onlineLc.set("rdate", arrivalDate); //到单日期
        if(EmptyUtil.isNoEmpty(arrivalDate)){
            // bizdate is derived from the arrival date, so a later run's date filter and delete
            // can match this row. An empty arrival date leaves bizdate unset.
            onlineLc.set("bizdate",DateUtils.stringToDate(arrivalDate, "yyyyMMdd"));
        }

        onlineLc.set("rdate2", detail.getrDate2()); //补充到单日期

        String remitAmount = Optional.ofNullable(detail.getRemitAmount()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        BigDecimal totalAmt = new BigDecimal(remitAmount);
        // If EmptyUtil treats the parsed remit amount as empty, the total becomes amount plus bank
        // charge, for example 1000 + 15 = 1015.
        if(EmptyUtil.isEmpty(totalAmt)){
            totalAmt=new BigDecimal(amount).add(new BigDecimal(bankCharge));
        }
        onlineLc.set("remitamount", totalAmt);       //汇款金额

        onlineLc.set("startdate", detail.getStartDate());     //起息日期

        onlineLc.set("explain", detail.getExplain());   //说明

        onlineLc.set("duedate", detail.getDueDate());     //汇票到期日

        onlineLc.set("draftno", detail.getDraftNo());     //汇票号码

        onlineLc.set("wayno", detail.getWayNo());   //邮划水单号

        onlineLc.set("billinfo", detail.getBillInfo());

        onlineLc.set("billdisdesc_tag", detail.getBillDisDesc());   //贴现/转让说明

        onlineLc.set("docs_tag", detail.getDocs());   //单证

        onlineLc.set("batchno", detail.getBatchNo());   //批次号

        onlineLc.set("status", detail.getStatus());   //信用证状态

        onlineLc.set("creditcurrency", detail.getCreditCurrency());   //信用证币种

        onlineLc.set("payeeaccname", detail.getPayeeAccName());   //出票人账户名称（全称）

        onlineLc.set("tenor", detail.getTenor());   //汇票期限（X天）

        onlineLc.set("payeebanknameandadd", detail.getPayeeBankNameAndAdd());   //出票人开户行名称及地址

        onlineLc.set("acptstatus", detail.getAcptStatus());   //汇票承兑状态

        // The file list is stored as a JSON string.
        onlineLc.set("filelist_tag", JSONObject.toJSONString(detail.getFileList()));   //在线返回电子档key { keyList}

        // The link is made by received number against existing arrival bills from getDbLcBillNo. A
        // match fills lcbillno and flags the record as registered.
        String lcBillNo = lcBillNoMap.get(detail.getReceivedNo());  //从数据库中取
        if(EmptyUtil.isNoEmpty(lcBillNo)){
            onlineLc.set("lcbillno", lcBillNo);   //到单对应的业务信用证号码
            onlineLc.set("isregister",Boolean.TRUE);
        }
        arrQueryResultList.add(onlineLc);
    }

    /**
     * 从数据库中查询已有单据编码
     * @param detailList 在线查到的到单明细
     * @param orgId 组织id
     * @param bankType 银行类别id
     * @return map <arrivalno,billno>
     */
    private Map<String,String> getDbLcBillNo(List<QueryCreditReceivedReponseDetail> detailList, Long orgId, Long bankType) {

        // The result is keyed by arrival number and holds the bill number. It is filtered to the
        // same org, and to arrival banks whose bank category equals bankType. When two bills share
        // an arrival number, the last one read wins.
        Map<String,String> result = new HashMap<>(detailList.size());

        List<String> arrivalNoList = detailList.stream().map(r -> r.getReceivedNo()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("arrivalno", "in", arrivalNoList);
        qFilter.and(new QFilter("org", "=", orgId));
        qFilter.and(new QFilter("arrivalbank.bank_cate", "=", bankType));
        DynamicObjectCollection dbLcCols = QueryServiceHelper.query("lc_arrival", "arrivalno,billno", new QFilter[]{qFilter});
        if(EmptyUtil.isNoEmpty(dbLcCols)){
            dbLcCols.stream().forEach(r -> {
                result.put(r.getString("arrivalno"), r.getString("billno"));
            });
        }
        return result;
    }

}
