/*
 * Turns one arrival record into the single detail row of a bank commit request. It fills the
 * common letter-of-credit fields from the arrival and its linked letter of credit, then adds the
 * fields of the chosen sub-business type: payment sign-off, refusal or acceptance sign-off. The
 * account and batch sequence id come from OnlineServiceHelper lookups on the same arrival. The
 * batch business number is generated on each call, and the update body and extra data stay null.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditRequestDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class ArrivalCommitDataSource implements IEBRequestDataSource {

    private final DynamicObject arrival;
    /**
     * Chooses which sub-type block getDetail fills; it must be non-null, because a switch on a
     * null String throws NullPointerException.
     */
    private String subBizType;

    public ArrivalCommitDataSource(DynamicObject arrival, String subBizType) {
        this.arrival = arrival;
        this.subBizType = subBizType;
    }

    @Override
    public List<OpenCreditRequestDetail> getDetail() {
        List<OpenCreditRequestDetail> details = new ArrayList<>();
        OpenCreditRequestDetail detail = new OpenCreditRequestDetail();
        // The detail sequence id reuses the arrival id, while the detail business number is a
        // newly generated global id.
        detail.setDetailSeqID(this.arrival.getString("id"));
        detail.setDetailBizNo(String.valueOf(DBServiceHelper.genGlobalLongId()));
        // 申请人信用代码
        detail.setApplicantCreditNum(arrival.getDynamicObject("org").getString("uniformsocialcreditcode"));
        // 收电日期
        detail.setAcptDate(DateUtils.formatString(DateUtils.getCurrentDate(), "yyyyMMdd"));
        // 信用证编号
        DynamicObject letterCredit = arrival.getDynamicObject("lettercredit");
        // A missing letter of credit is tolerated: credit number, contactor, contact info and
        // currency become empty strings, and the credit amount becomes zero.
        String creditNo = Optional.ofNullable(letterCredit).map(r -> r.getString("number")).orElse("");
        detail.setCreditNo(creditNo);
        // 到单编号
        detail.setReceivedNo(arrival.getString("arrivalno"));
        // 收电金额
        detail.setBusAmt(exchangeAmountScale(arrival.getBigDecimal("arrivalamount")));
        // 收电币种
        String busCurrecnyNo = Optional.ofNullable(arrival.getDynamicObject("arrivalcurrency")).map(r -> r.getString("number")).orElse("");
        detail.setBusCurrency(busCurrecnyNo);
        // 业务负责人
        String contactor = Optional.ofNullable(letterCredit).map(r -> r.getString("bizcontactor.name")).orElse("");
        detail.setOprNm(contactor);
        // 业务联络信息
        String contactInfo = Optional.ofNullable(letterCredit).map(r -> r.getString("bizcontactinfo")).orElse("");
        detail.setOprTel(contactInfo);
        // 交易附言
        detail.setTxnPscpt(arrival.getString("remark"));
        // 信用证金额
        BigDecimal lcAmt = Optional.ofNullable(letterCredit).map(r -> r.getBigDecimal("amount"))
                .map(r -> r.setScale(2, RoundingMode.HALF_UP)).orElse(BigDecimal.ZERO);
        // The credit amount is rounded half up, unlike the truncated amounts elsewhere; for
        // example, 1000.005 is sent as "1000.01".
        detail.setAmount(lcAmt.toString());
        // 信用证币种
        String currency = Optional.ofNullable(letterCredit).map(r -> r.getDynamicObject("currency"))
                .map(r -> r.getString("number")).orElse("");
        detail.setCurrency(currency);
        // 附件列表
        Map<String, List<Map<String, Object>>> attachmentMap = TmcAttachmentHelper.getAttachments("lc_arrival", new Long[]{this.arrival.getLong("id")});
        String fileList = "";
        // Attachments come back keyed by primary key string, and their urls are joined with ";",
        // so two files give "u1;u2". With no attachments the list is an empty string.
        if (EmptyUtil.isNoEmpty(attachmentMap) && attachmentMap.size() >= 1) {
            List<Map<String, Object>> attList = attachmentMap.get(this.arrival.getPkValue().toString());
            if (EmptyUtil.isNoEmpty(attList)) {
                List<String> urls = attList.stream().map(r -> (String) r.get("url")).collect(Collectors.toList());
                fileList = String.join(";", urls);
            }
        }
        detail.setFileList(fileList);
        // 按子业务类型设置参数
        switch (this.subBizType) {
            // Only the block matching subBizType adds fields; any other value leaves just the
            // common fields set above.
            case EBOnlineServiceFactory.LCPAYMENT_CREDIT:
                // 付款签收
                // 付款账号
                detail.setPayAccno(arrival.getString("payaccno.number"));
                // 付款账号币种
                detail.setPayAccCurrency(busCurrecnyNo);
                // 付款金额
                detail.setPayAmt(exchangeAmountScale(arrival.getBigDecimal("payamt")));
                // 付款账号2
                String payAcctNo2 = Optional.ofNullable(arrival.getDynamicObject("payaccno2"))
                        .map(r -> r.getString("number")).orElse("");
                detail.setPayAccno2(payAcctNo2);
                // 付款账号币种2
                detail.setPayAccCurrency2(EmptyUtil.isNoEmpty(payAcctNo2) ? busCurrecnyNo : "");
                // 付款金额2
                detail.setPayAmt2(EmptyUtil.isNoEmpty(payAcctNo2) ? exchangeAmountScale(arrival.getBigDecimal("payamt2")) : "");
                // 收款人国别, 暂空
                detail.setPayeeCountry("");
                // 付款性质
                detail.setPayNature(arrival.getString("paynature"));
                // Boolean flags are mapped to bank codes: true becomes "Y" or "A", false becomes
                // "N" or "O".
                detail.setIbpIsref(arrival.getBoolean("ibpisref") ? "Y" : "N");
                // 付款方式
                detail.setIbpPaytype(arrival.getBoolean("ibppaytype") ? "A" : "O");
                // 交易编码
                detail.setTranCode(arrival.getString("trancode"));
                // 两笔付款金额合计
                BigDecimal payAmt1 = Optional.ofNullable(arrival.getBigDecimal("payamt")).orElse(BigDecimal.ZERO);
                // For the total, a missing amount counts as zero; for example, 100.009 plus no
                // second amount gives 100.009, which is sent truncated as "100.00".
                BigDecimal payAmt2 = Optional.ofNullable(arrival.getBigDecimal("payamt2")).orElse(BigDecimal.ZERO);
                BigDecimal corrAmt = payAmt1.add(payAmt2);
                detail.setCorrAmt(exchangeAmountScale(corrAmt));
                // 银行登记编号 ,暂为 N/A
                detail.setIbpRegno("N/A");
                break;
            case EBOnlineServiceFactory.LCREFUSE_CREDIT:
                // 拒付
                // 费用承担方
                detail.setCostBearParty(arrival.getString("costbearparty"));
                // 费用收取方式
                detail.setFeeMode(arrival.getString("feemode"));
                // 单证处理方式
                detail.setDocPcsMode(arrival.getString("docpcsmode"));
                // 拒付原因
                detail.setReject(arrival.getString("rejectinfo"));
                break;
            case EBOnlineServiceFactory.LCACEPT_CREDIT:
                // 承兑签收
                Date endPayDate = arrival.getDate("endpaydate");
                // The due date is set only when an end pay date is present; otherwise it is left
                // unset rather than sent empty.
                if(EmptyUtil.isNoEmpty(endPayDate)){
                    detail.setDueDate(DateUtils.formatString(endPayDate, "yyyyMMdd"));
                }
                break;
        }
        details.add(detail);
        return details;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        // The account is the number of the default account in the direct-connection setting found
        // for this arrival, or an empty string when there is no setting or account.
        DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSetForArrival(arrival);
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getCurrency() {
        return Optional.ofNullable(arrival.getDynamicObject("arrivalcurrency"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getBatchSeqId() {
        return OnlineServiceHelper.getCommitBatchSeqId(arrival);
    }

    @Override
    public String getBatchBizNo() {
        // A new global id is generated on each call, so read it once per request if the value must
        // match.
        return String.valueOf(DBServiceHelper.genGlobalLongId());
    }

    @Override
    public String getExtData() {
        return null;
    }

    /**
     * Amounts are truncated toward zero at two decimals, so 12.349 gives "12.34" and -1.239 gives
     * "-1.23". The amount must be non-null.
     */
    private String exchangeAmountScale(BigDecimal amount) {
        return exchangeAmountScale(amount, 2);
    }

    private String exchangeAmountScale(BigDecimal amount, int scale) {
        return amount.setScale(scale, RoundingMode.DOWN).toString();
    }
}
