/*
 * Reads a bank's direct-link setting for a bill, finds its latest commit batch, matches letters of
 * credit to a bank result, and writes bank answers back onto letters of credit and arrivals. Each
 * answer is reduced by parseDetail to its first detail, whose status must be one of five known
 * codes. dealOnlineArrival then writes either the accept fields or the general ones, runs the
 * confirm and pay scenes only on TS, and saves. Neither scene method saves the arrival, so a
 * caller other than dealOnlineArrival must save it.
 */
package kd.tmc.lc.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;

/**
 * 银企直联：直联设置、提交批次号、银行应答回写
 * 应答体格式：{"details":[{"status":"OS|BP|TS|TF|NC","message":"...","creditNo":"..."}]}
 */
public class OnlineServiceHelper {

    /** 建设银行银行类别id */
    public static final Long CCB_BANKTYPE = 1001L;

    /** 中信银行银行类别id */
    public static final long CNCB_BANKTYPE = 1002L;

    /**
     * Uses the id of the bill's org and the bank category of its bank as the bank type; a missing
     * org or bank becomes 0.
     */
    public static DynamicObject getDirectConnSet(DynamicObject lcBill) {
        return getDirectConnSet(getId(lcBill.getDynamicObject("org")), getBankCateId(lcBill.getDynamicObject("bank")));
    }

    /**
     * Here the map's "bank" value is taken as the bank-type id itself, not looked up through a
     * bank's category; a blank value becomes 0.
     */
    public static DynamicObject getDirectConnSet(Map<String, Object> paraMap) {
        return getDirectConnSet(parseId(paraMap.get("org")), parseId(paraMap.get("bank")));
    }

    public static DynamicObject getDirectConnSetForArrival(DynamicObject arrival) {
        return getDirectConnSet(getId(arrival.getDynamicObject("org")), getBankCateId(arrival.getDynamicObject("arrivalbank")));
    }

    /**
     * Matches the enabled setting for that org and bank type; an id of 0 from a missing reference
     * is filtered like any other id.
     */
    private static DynamicObject getDirectConnSet(Long orgId, Long bankCateId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("banktype", "=", bankCateId));
        filter.and(new QFilter("enable", "=", true));
        return TmcDataServiceHelper.loadSingleFromCache("lc_directconnset", "defaultaccount", new QFilter[]{filter});
    }

    private static Long getId(DynamicObject ref) {
        return ref == null ? 0L : ref.getLong("id");
    }

    private static Long getBankCateId(DynamicObject bank) {
        return bank == null ? 0L : getId(bank.getDynamicObject("bank_cate"));
    }

    /**
     * The value is turned to text and parsed, so "100" and 100 both give 100, while non-numeric
     * text throws NumberFormatException.
     */
    private static Long parseId(Object value) {
        return EmptyUtil.isEmpty(value) ? 0L : Long.valueOf(value.toString());
    }

    /**
     * 最近一次提交的批次号；无提交记录时取单据id
     */
    public static String getCommitBatchSeqId(DynamicObject arrival) {
        // A row without commit time counts as the epoch, so any timed row beats it; rows at null
        // and at noon give the noon row's batchseqid. With no rows, the bill's own primary key is
        // returned as text.
        return arrival.getDynamicObjectCollection("commitentry").stream()
                .max(Comparator.comparing((DynamicObject r) -> Optional.ofNullable(r.getDate("committime")).orElse(new Date(0L))))
                .map(r -> String.valueOf(r.getLong("batchseqid")))
                .orElse(String.valueOf(arrival.getPkValue()));
    }

    /**
     * A blank credit number returns an empty list without querying; otherwise only letters of the
     * same org match. Ids are Long values typed as Object.
     */
    public static List<Object> getLetterCreditIds(DynamicObject onlineResult) {
        String creditNo = onlineResult.getString("creditno");
        if (EmptyUtil.isEmpty(creditNo)) {
            return Collections.emptyList();
        }
        QFilter filter = new QFilter("creditno", "=", creditNo);
        filter.and(new QFilter("org", "=", getId(onlineResult.getDynamicObject("org"))));
        return QueryServiceHelper.query("lc_lettercredit", "id", filter.toArray()).stream()
                .map(r -> (Object) r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Character.isDigit also accepts digits of other scripts, not only 0-9; null and "" give
     * false.
     */
    public static boolean isNumeric(String text) {
        return text != null && !text.isEmpty() && text.chars().allMatch(Character::isDigit);
    }

    /**
     * 开证提交/查询应答：回写银企状态、银行信息，银行给出信用证号（交易失败除外）时回写信用证号，并保存单据
     */
    public static void dealOnlineOpenCredit(String resultBody, DynamicObject letterCredit) {
        JSONObject detail = parseDetail(resultBody);
        String status = detail.getString("status");
        letterCredit.set("bebankstatus", status);
        letterCredit.set("returnmsg", detail.getString("message"));
        // An empty credit number is never written either, so a number already on the bill is kept.
        if (!BeBillStatusEnum.TF.getValue().equals(status) && EmptyUtil.isNoEmpty(detail.getString("creditNo"))) {
            letterCredit.set("creditno", detail.getString("creditNo"));
        }
        SaveServiceHelper.save(new DynamicObject[]{letterCredit});
    }

    /**
     * 到单承兑/付款/拒付提交或查询应答：回写对应的银企状态与银行信息，交易成功时执行确认/付款处理，并保存单据
     */
    public static void dealOnlineArrival(String resultBody, DynamicObject arrival, String subBizType) {
        JSONObject detail = parseDetail(resultBody);
        String status = detail.getString("status");
        // "aceptCredit" is matched exactly as spelled; every other subBizType, payment and protest
        // included, writes bebankstatus and returnmsg.
        boolean isAccept = "aceptCredit".equals(subBizType);
        arrival.set(isAccept ? "acceptbebankstatus" : "bebankstatus", status);
        arrival.set(isAccept ? "acceptreturnmsg" : "returnmsg", detail.getString("message"));
        // OS, BP, TF and NC only record status and message; the business state changes on TS
        // alone.
        if (BeBillStatusEnum.isTS(status)) {
            if (isAccept) {
                dealAcceptSuccessScene(arrival, false);
            } else if ("paymentCredit".equals(subBizType)) {
                // An empty accept status means the arrival was never accepted online, so it is
                // confirmed first and its amount added to the letter. An accepted one was counted
                // at acceptance and is only paid, so the letter's total is not counted twice.
                if (EmptyUtil.isEmpty(arrival.getString("acceptbebankstatus"))) {
                    dealAcceptSuccessScene(arrival, false);
                }
                dealPaySuccessScene(arrival);
            } else {
                // Every remaining sub-type is handled as a protest, which also occupies the
                // letter's credit limit.
                dealAcceptSuccessScene(arrival, true);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{arrival});
    }

    private static JSONObject parseDetail(String resultBody) {
        JSONObject body = JSON.parseObject(resultBody);
        // A body that parses to null, lacks details or has an empty array ends in the exception
        // below; only the first detail is read.
        JSONArray details = body == null ? null : body.getJSONArray("details");
        JSONObject detail = EmptyUtil.isEmpty(details) ? null : details.getJSONObject(0);
        List<String> codes = Arrays.asList(BeBillStatusEnum.OS.getValue(), BeBillStatusEnum.BP.getValue(),
                BeBillStatusEnum.TS.getValue(), BeBillStatusEnum.TF.getValue(), BeBillStatusEnum.NC.getValue());
        // {"details":[{"status":"XX"}]} is rejected with the whole body in the message, while a
        // status of "TS" passes.
        if (detail == null || !codes.contains(detail.getString("status"))) {
            throw new KDBizException(ResManager.loadKDString("银企返回结果无法识别：%s", "OnlineServiceHelper_0",
                    "tmc-lc-common", resultBody));
        }
        return detail;
    }

    /**
     * 承兑（拒付）成功：到单自动确认，累计信用证到单金额；拒付到单占用信用证授信
     */
    public static void dealAcceptSuccessScene(DynamicObject arrival, boolean isProtest) {
        // Status and confirm time are set even when the arrival has no letter of credit, in which
        // case nothing more happens.
        arrival.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue());
        arrival.set("configtime", DateUtils.getCurrentTime());
        DynamicObject letterCredit = arrival.getDynamicObject("lettercredit");
        if (EmptyUtil.isEmpty(letterCredit)) {
            return;
        }
        Long lcId = letterCredit.getLong("id");
        // Only a negotiating letter passes the arrival's endpaydate with its id; otherwise the
        // date map is empty.
        Map<Long, Date> dateMap = letterCredit.getBoolean("isnegotiating")
                ? Collections.singletonMap(lcId, arrival.getDate("endpaydate")) : Collections.emptyMap();
        LetterCreditHelper.updateLetterArr("lc_lettercredit",
                Collections.singletonMap(lcId, arrival.getBigDecimal("arrivalamount")), dateMap);
        if (isProtest) {
            LetterCreditHelper.updateLetterCreditLimit("lc_lettercredit", lcId, arrival, Boolean.TRUE);
        }
    }

    /**
     * 付款成功：按未付金额全额登记付款明细，到单置为已付款
     */
    public static void dealPaySuccessScene(DynamicObject arrival) {
        BigDecimal payAmount = arrival.getBigDecimal("todoamount");
        DynamicObject row = arrival.getDynamicObjectCollection("entrys").addNew();
        row.set("arrpayamount", payAmount);
        row.set("arrpaycurrency", arrival.getDynamicObject("arrivalcurrency"));
        row.set("realpaydate", DateUtils.getCurrentDate());
        row.set("isdiffcur", false);
        arrival.set("doneamount", arrival.getBigDecimal("doneamount").add(payAmount));
        arrival.set("todoamount", BigDecimal.ZERO);
        arrival.set("ispayconfig", true);
        arrival.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_PAY.getValue());
    }
}
