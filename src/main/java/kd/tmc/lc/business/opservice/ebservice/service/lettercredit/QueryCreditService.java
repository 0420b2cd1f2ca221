/*
 * Pulls one page of letter-of-credit details from the bank-enterprise channel and stores each one
 * as a new lc_onlineresult record. getRequestBuilder builds the request from paraMap.
 * handleResultBody parses the reply and copies its paging state into ebResult. On the first page
 * it deletes earlier results that match the same filter, then saves the new records in one batch.
 * paraMap is shared by every method and supplies org, bank, date range and page number. On
 * failure, handleEBException marks ebResult as an error and throws when the reply carries no
 * details.
 */
package kd.tmc.lc.business.opservice.ebservice.service.lettercredit;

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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.PageQueryCreditResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.QueryCreditResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.QueryCreditResponseDetail;
import kd.tmc.lc.business.opservice.ebservice.request.QueryCreditRequestBuilder;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit.QueryCreditDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

import org.apache.commons.lang3.tuple.Pair;

public class QueryCreditService implements IEBService<PageQueryCreditResult> {

    /**
     * Untyped request parameters. The keys read here are "org" and "bank", which are parsed as
     * Long strings, "startdate" and "enddate" in yyyyMMdd form, and "pageNum".
     */
    private Map paraMap;

    /**
     * Created once per instance. It is filled by getQueryCreditResponseDetails, handleResultBody
     * and handleEBException, and getEBResult hands the same object back to the caller.
     */
    private PageQueryCreditResult ebResult;

    private static final Log LOG = LogFactory.getLog(QueryCreditService.class);

    public QueryCreditService(Map paraMap) {
        this.paraMap = paraMap;
        this.ebResult = new PageQueryCreditResult();
    }

    @Override
    public boolean validate() {
        // No parameter checks are made, so a bad org or bank value only fails later, when
        // handleResultBody parses it with Long.valueOf.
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
        // The status and keep flag are set before the body is inspected. The caller therefore sees
        // ERROR even when this method goes on to throw.
        ebResult.setStatusCode(EBResultStatusCode.ERROR);
        ebResult.setKeepFlag("1");
        LOG.info("\u672c\u6279\u6b21\u4ece\u94f6\u884c\u540c\u6b65\u6570\u636e\u5f02\u5e38\uff0c\u5f02\u5e38\u4fe1\u606f\uff1a{}", errMsg);
        JSONObject bodyJson = JSON.parseObject(resultBody);
        String msg = ResManager.loadKDString("\u5728\u7ebf\u83b7\u53d6\u4fe1\u7528\u8bc1\u4fe1\u606f\u65f6\uff0c\u94f6\u4f01\u8fd4\u56de\u7684\u660e\u7ec6\u4e3a\u7a7a\uff01\u8be6\u60c5\u8bf7\u67e5\u770b\u540c\u6b65\u65e5\u5fd7\u3002",
                "QueryCreditService_0", "tmc-lc-business");
        // A reply that parses to nothing stops the sync with a KDBizException carrying the
        // localized message above.
        if (EmptyUtil.isEmpty(bodyJson)) {
            throw new KDBizException(msg);
        }
        // The "details" node is serialised back to text and re-read as a list of JSONObject, so
        // only its emptiness is tested. A non-empty list lets the method return without throwing.
        String detailStr = JSONObject.toJSONString(bodyJson.get("details"));
        List<JSONObject> detailList = JSONObject.parseArray(detailStr, JSONObject.class);
        if (EmptyUtil.isEmpty(detailList)) {
            throw new KDBizException(msg);
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Besides returning the credits, this call copies the keep flag and page number into
        // ebResult. Paging state is updated even when the page turns out empty.
        List<QueryCreditResponseDetail> detailList = getQueryCreditResponseDetails(resultBody);
        if (EmptyUtil.isEmpty(detailList)) {
            // On an empty page nothing is deleted or saved, and the status is left unset rather
            // than marked SUCCESS.
            return;
        }
        LOG.info("\u672c\u6279\u6b21\u4ece\u94f6\u884c\u62c9\u56de\u6570\u636e{}\u6761", detailList.size());
        Map<String, Long> currencyNumToIdMap = turnCurrencyNumToId(detailList);
        Map<String, Pair<Long, String>> swiftCodeMap = turnSwiftCodeToId(detailList);
        List<DynamicObject> updateLetterCreditList = new ArrayList<>(detailList.size());
        // A missing or empty "org" becomes 0, and "1001" becomes 1001L. A non-numeric value throws
        // NumberFormatException; "bank" is handled the same way below.
        Long orgId = Optional.ofNullable((String) paraMap.get("org"))
                .filter(r -> EmptyUtil.isNoEmpty(r)).map(r -> Long.valueOf(r)).orElse(0L);
        LOG.info("\u672c\u6279\u6b21\u5904\u7406\u7ec4\u7ec7id={}", orgId);
        // Selects by org, bank category and an inclusive bizdate range. This filter is used only
        // for the first-page delete; getDbLcBillNo builds an equivalent one of its own.
        QFilter qFilter = new QFilter("org", "=", orgId);
        Long bankType = Optional.ofNullable((String) paraMap.get("bank"))
                .filter(r -> EmptyUtil.isNoEmpty(r)).map(r -> Long.valueOf(r)).orElse(0L);
        qFilter.and(new QFilter("bank.bank_cate", "=", bankType));
        Date startDate = DateUtils.stringToDate((String) paraMap.get("startdate"), "yyyyMMdd");
        qFilter.and(new QFilter("bizdate", ">=", startDate));
        Date enddate = DateUtils.stringToDate((String) paraMap.get("enddate"), "yyyyMMdd");
        qFilter.and(new QFilter("bizdate", "<=", enddate));
        // Replace earlier online results of the same org, bank category and date range, on the
        // sync's first page only, so later pages keep what the earlier ones saved
        if ("1".equals(paraMap.getOrDefault("pageNum", "1"))) {
            // Only a String "1", or an absent key, counts as the first page, because the value is
            // compared with equals.
            DeleteServiceHelper.delete("lc_onlineresult", qFilter.toArray());
        }
        // Credit numbers already registered as letters of credit, mapped to their bill numbers
        Map<String, String> lcBillNoMap = getDbLcBillNo(detailList, orgId, bankType, startDate, enddate);
        // Each detail becomes one freshly built record. Nothing existing is updated in place, so a
        // credit returned on two pages is stored twice.
        for (QueryCreditResponseDetail   detail : detailList) {
            buildOnlineResultMapping(currencyNumToIdMap, swiftCodeMap, detail, updateLetterCreditList, lcBillNoMap);
        }
        // All records of the page are saved in a single call, after all of them are built. If
        // building fails, for example on a non-numeric amount, nothing from this page is saved,
        // although the first-page delete has already run.
        SaveServiceHelper.save(updateLetterCreditList.toArray(new DynamicObject[0]));
        // SUCCESS is set only after the save has returned.
        ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
        LOG.info("\u672c\u6279\u6b21\u4ece\u94f6\u884c\u540c\u6b65\u66f4\u65b0\u6570\u636e\u6210\u529f\u3002");
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        QueryCreditDataSource dataSource = new QueryCreditDataSource(paraMap);
        // The data source reads its request fields from the same paraMap that handleResultBody
        // later uses to filter and delete.
        return new QueryCreditRequestBuilder(dataSource, EBOnlineServiceFactory.LCQUERY_CREDIT_KEY, "hold");
    }

    @Override
    public String getEntityName() {
        // The same entity is written by handleResultBody and reported in getBankLogInfo.
        return "lc_onlineresult";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setEntityName(getEntityName());
        return logInfo;
    }

    @Override
    public Long getBankCateId() {
        return null;
    }

    @Override
    public PageQueryCreditResult getEBResult() {
        return this.ebResult;
    }

    /**
     * Maps currency numbers of the details to currency ids.
     */
    private Map<String, Long> turnCurrencyNumToId(List<QueryCreditResponseDetail> detailList) {
        // The set removes repeated currency numbers, so each currency is queried once.
        Set<String> currencyNumber = detailList.stream()
                .map(r -> r.getCurrency())
                .collect(Collectors.toSet());
        QFilter currencyFilter = new QFilter("number", "in", currencyNumber);
        DynamicObjectCollection bdCurrency = QueryServiceHelper.query("bd_currency", "id,number", new QFilter[]{currencyFilter});
        // Currency numbers with no bd_currency row get no entry, so their records later receive a
        // null currencyid. If two rows share a number, toMap throws IllegalStateException.
        return bdCurrency.stream().collect(Collectors.toMap(key -> key.getString("number"), val -> val.getLong("id")));
    }

    /**
     * Maps issuing bank SWIFT codes to the id and name of the financial institution.
     */
    private Map<String, Pair<Long, String>> turnSwiftCodeToId(List<QueryCreditResponseDetail> detailList) {
        // Blank BICs are dropped. When none remain, an empty map is returned without running a
        // query with an empty "in" list.
        Set<String> issuingBankBics = detailList.stream().map(r -> r.getIssuingBankBIC())
                .filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(issuingBankBics)) {
            QFilter swiftCodeFilter = new QFilter("swift_code", "in", issuingBankBics);
            DynamicObjectCollection finoOrg = QueryServiceHelper.query("bd_finorginfo", "swift_code,id,name", new QFilter[]{swiftCodeFilter});
            // Each swift_code maps to the institution's id and name. If two institutions share a
            // swift_code, toMap throws IllegalStateException.
            return finoOrg.stream().collect(Collectors.toMap(key -> key.getString("swift_code"), val -> Pair.of(val.getLong("id"), val.getString("name"))));
        }
        return new HashMap<>(8);
    }

    private void buildOnlineResultMapping(Map<String,Long> currencyNumToIdMap ,
                                          Map<String, Pair<Long, String>> swiftCodeMap, QueryCreditResponseDetail detail,
                                          List<DynamicObject> updateLetterCreditList, Map<String, String> lcBillNoMap) {
        // A new object is created rather than loaded. Replacing earlier results relies on the
        // first-page delete in handleResultBody.
        DynamicObject onlineLc = BusinessDataServiceHelper.newDynamicObject("lc_onlineresult");
        onlineLc.set("creditno", detail.getCreditNo());
        onlineLc.set("currency", detail.getCurrency());
        // A null or empty amount falls back to "0", so "1200.50" becomes 1200.50 and "" becomes 0.
        // A non-numeric string throws NumberFormatException. The other amount fields below follow
        // the same rule.
        String amount = Optional.ofNullable(detail.getAmount()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("amount", new BigDecimal(amount));
        onlineLc.set("contractno", detail.getContractNo());
        // The open date is kept as the bank's raw string here, and is parsed separately into
        // bizdate further down.
        onlineLc.set("opendate", detail.getOpenDate());
        String contractAmount = Optional.ofNullable(detail.getContractAmount()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("contractamount", new BigDecimal(contractAmount));
        onlineLc.set("credittype", detail.getCreditType());
        onlineLc.set("creditForm", detail.getCreditForm());
        onlineLc.set("creditmode", detail.getCreditMode());
        onlineLc.set("moreproportion", detail.getMoreProportion());
        onlineLc.set("lessproportion", detail.getLessProportion());
        onlineLc.set("duedate", detail.getDueDate());
        onlineLc.set("dueaddress", detail.getDueAddress());
        onlineLc.set("applicantname", detail.getApplicantName());
        onlineLc.set("applicantaddressen", detail.getApplicantAddressEN());
        onlineLc.set("countername", detail.getCounterName());
        onlineLc.set("counteraddress", detail.getCounterAddress());
        onlineLc.set("characcno", detail.getCharAccNo());
        onlineLc.set("charcurrency", detail.getCharCurrency());
        onlineLc.set("costbear", detail.getCostBear());
        onlineLc.set("advicnapscode", detail.getAdviCnapsCode());
        onlineLc.set("adviaddress", detail.getAdviAddress());
        onlineLc.set("forwardcnapscode", detail.getForwardCnapsCode());
        onlineLc.set("forwardaddress", detail.getForwardAddress());
        onlineLc.set("avwtbank", detail.getAvWtBank());
        onlineLc.set("avwtbankbic", detail.getAvWtBankBic());
        onlineLc.set("avwtbanknmadd", detail.getAvWtBankNmAdd());
        onlineLc.set("coninstructions", detail.getConInstructions());
        onlineLc.set("acceptorcnapscode", detail.getAcceptorCnapsCode());
        onlineLc.set("acceptoraddress", detail.getAcceptorAddress());
        onlineLc.set("draftcustflg", detail.getDraftCustFlg());
        onlineLc.set("cashway", detail.getCashWay());
        onlineLc.set("draftproportion", detail.getDraftProportion());
        String draftAmt = Optional.ofNullable(detail.getDraftAmt()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("draftamt", new BigDecimal(draftAmt));
        onlineLc.set("paytype", detail.getPayType());
        onlineLc.set("paydays", detail.getPayDays());
        onlineLc.set("mixdraftinvproportion", detail.getMixDraftInvProportion());
        String mixDraftInvAmt = Optional.ofNullable(detail.getMixDraftInvAmt()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("mixdraftinvamt", new BigDecimal(mixDraftInvAmt));
        onlineLc.set("mixtenortype", detail.getMixTenorType());
        onlineLc.set("mixtenordays", detail.getMixTenorDays());
        onlineLc.set("explain_tag", detail.getExplain());
        onlineLc.set("draweecnapscode", detail.getDraweeCnapsCode());
        onlineLc.set("draweeaddress", detail.getDraweeAddress());
        onlineLc.set("ispartship", detail.getIsPartShip());
        onlineLc.set("istranship", detail.getIsTranShip());
        onlineLc.set("shipdate", detail.getShipDate());
        onlineLc.set("lastshipdate", detail.getLastShipDate());
        onlineLc.set("presentperiod", detail.getPresentPeriod());
        onlineLc.set("presentday", detail.getPresentDay());
        onlineLc.set("deliveryport", detail.getDeliveryPort());
        onlineLc.set("startair", detail.getStartAir());
        onlineLc.set("terminiair", detail.getTerminiAir());
        onlineLc.set("gasdescription_tag", detail.getGasDescription());
        onlineLc.set("termini", detail.getTermini());
        onlineLc.set("docclause_tag", detail.getDocClause());
        onlineLc.set("addclause_tag", detail.getAddClause());
        onlineLc.set("otherbankinstruction_tag", detail.getOtherBankInstruction());
        onlineLc.set("abtimes", detail.getAbTimes());
        String spotArriveAmt = Optional.ofNullable(detail.getSpotArriveAmt()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("spotarriveamt", new BigDecimal(spotArriveAmt));
        String forwardArriveAmt = Optional.ofNullable(detail.getForwardArriveAmt()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("forwardarriveamt", new BigDecimal(forwardArriveAmt));
        String payAmtDone = Optional.ofNullable(detail.getPayAmtDone()).filter(r -> EmptyUtil.isNoEmpty(r)).orElse("0");
        onlineLc.set("payamtdone", new BigDecimal(payAmtDone));
        onlineLc.set("creditstatus", detail.getCreditStatus());
        String issuingBankBIC = detail.getIssuingBankBIC();
        onlineLc.set("issuingbankbic", issuingBankBIC);
        // A BIC with no matching institution, or no BIC at all, leaves the bank field unset. Only
        // the institution id from the pair is stored.
        Pair<Long, String> bicPair = swiftCodeMap.get(issuingBankBIC);
        if (EmptyUtil.isNoEmpty(bicPair)) {
            onlineLc.set("bank", bicPair.getLeft());
        }
        // The raw "org" parameter is stored, not the parsed orgId, so an empty value is stored as
        // it is instead of as 0.
        onlineLc.set("org", paraMap.get("org"));
        onlineLc.set("serialnumber", detail.getDetailBizNo());
        // The value is null when the currency number matched no bd_currency row.
        onlineLc.set("currencyid", currencyNumToIdMap.get(detail.getCurrency()));
        String openDate = detail.getOpenDate();
        // bizdate is set only when an open date exists. Records without one fall outside the date
        // range used by later first-page deletes, so those deletes never remove them.
        if (EmptyUtil.isNoEmpty(openDate)) {
            onlineLc.set("bizdate", DateUtils.stringToDate(openDate, "yyyyMMdd"));
        }
        // Mark results whose credit number already exists as a registered letter of credit
        String lcBillNo = lcBillNoMap.get(detail.getCreditNo());
        if (EmptyUtil.isNoEmpty(lcBillNo)) {
            onlineLc.set("lcbillno", lcBillNo);
            onlineLc.set("isregister", Boolean.TRUE);
        }
        updateLetterCreditList.add(onlineLc);
    }

    private List<QueryCreditResponseDetail> getQueryCreditResponseDetails(String resultBody) {
        // The keep flag and page number are copied into ebResult before the details are returned,
        // so the caller can decide whether to request another page.
        QueryCreditResponseBody responseBody = JSON.parseObject(resultBody, QueryCreditResponseBody.class);
        // getCredits may be null, and handleResultBody treats that the same as an empty page.
        List<QueryCreditResponseDetail> detailList = responseBody.getCredits();
        ebResult.setKeepFlag(responseBody.getKeepFlag());
        ebResult.setPageNum(responseBody.getPageNum());
        return detailList;
    }

    /**
     * Looks up existing letters of credit for the given credit numbers.
     *
     * @return map of credit number to bill number
     */
    private Map<String, String> getDbLcBillNo(List<QueryCreditResponseDetail> detailList, Long orgId, Long bankType, Date startDate, Date endDate) {
        // Restricting the query to the same org, bank category and bizdate range as the delete
        // means a registered letter of credit dated outside the range is not matched.
        Map<String, String> result = new HashMap<>(detailList.size());
        // The list may contain duplicate or null credit numbers, because it is passed to the "in"
        // filter unchanged.
        List<String> creditNoList = detailList.stream().map(r -> r.getCreditNo()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("creditno", "in", creditNoList);
        qFilter.and(new QFilter("org", "=", orgId));
        qFilter.and(new QFilter("bank.bank_cate", "=", bankType));
        qFilter.and("bizdate", ">=", startDate);
        qFilter.and("bizdate", "<=", endDate);
        DynamicObjectCollection dbLcCols = QueryServiceHelper.query("lc_lettercredit", "creditno,billno", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(dbLcCols)) {
            // If several letters of credit share a credit number, the row read last overwrites the
            // earlier ones in the map.
            dbLcCols.stream().forEach(r -> result.put(r.getString("creditno"), r.getString("billno")));
        }
        return result;
    }

}
