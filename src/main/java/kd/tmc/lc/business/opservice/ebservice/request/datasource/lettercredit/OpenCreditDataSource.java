/*
 * Builds the bank direct-connection request for opening a letter of credit from one
 * letter-of-credit DynamicObject, which is held for the life of the instance. The header getters
 * take the account from the direct-connection setting, the currency and bill number from the bill,
 * and the bill's primary key as the batch sequence id. getDetail maps the bill's fields, its first
 * contract row and its attachments into a single OpenCreditRequestDetail. Several values change
 * when the bill's bank category equals OnlineServiceHelper.CCB_BANKTYPE. Amounts are truncated
 * rather than rounded, and no status body or extra data is supplied.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditRequestDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.common.enums.PaymentTypeEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 开证交易 数据源
 */
public class OpenCreditDataSource implements IEBRequestDataSource {

    /**
     * The letter-of-credit bill that every getter reads; it is set once in the constructor and
     * never replaced.
     */
    private final DynamicObject letterCredit;

    public OpenCreditDataSource(DynamicObject letterCredit) {
        this.letterCredit = letterCredit;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        // No pay-status body is produced for the open request, so callers get null.
        return null;
    }

    @Override
    public String getAcctNo() {
        DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(this.letterCredit); //直联设置
        // The account number comes from the direct-connection setting's default account, not from
        // the bill; it is an empty string when the setting or its account is missing.
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount")).map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getCurrency() {
        return Optional.ofNullable(letterCredit.getDynamicObject("currency")).map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getBatchSeqId() {
        // The bill's primary key is the batch sequence id, and getDetail uses the same key as the
        // detail sequence id, so the batch and its single detail share one id.
        return letterCredit.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return this.letterCredit.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }

    @Override
    public List<OpenCreditRequestDetail> getDetail() {
        // Always returns a list holding exactly one detail, built from the single bill.
        List<OpenCreditRequestDetail> details = new ArrayList<>();
        OpenCreditRequestDetail detail = new OpenCreditRequestDetail();

        String customBizNo = this.letterCredit.getString("billno");
        detail.setDetailSeqID(this.letterCredit.getPkValue().toString());
        detail.setDetailBizNo(customBizNo);
        detail.setApplicantCreditNum(this.letterCredit.getDynamicObject("org").getString("uniformsocialcreditcode"));

        detail.setCreditNo(this.letterCredit.getString("creditno"));
        String currencyNum = Optional.ofNullable(this.letterCredit.getDynamicObject("currency")).map(r -> r.getString("number")).orElse("");
        detail.setCurrency(currencyNum);
        // The amount is truncated to two decimals, e.g. 1234.567 becomes "1234.56".
        detail.setAmount(exchangeAmountScale(this.letterCredit.getBigDecimal("amount"))); //按照示例拼上两位小数

        //SBD字段为必填，需取合同信息
        DynamicObjectCollection contractEntry = this.letterCredit.getDynamicObjectCollection("entrys");
        // Contract number and currency are sent empty when the bill has no contract rows.
        String contractNo = "";
        String contractCurrency = "";
        BigDecimal contractAmt = this.letterCredit.getBigDecimal("amount"); //默认赋值信用证金额，后面根据合同分录里的第一条赋值

        //如果没有关联合同，则合同金额取信用证金额
        if (EmptyUtil.isNoEmpty(contractEntry)) {
            // Only the first contract row is read; any later rows are ignored.
            DynamicObject row = contractEntry.get(0);
            contractNo = row.getString("contractnum");
            contractAmt = row.getBigDecimal("contractamount");
            contractCurrency = row.getString("contractcurrency.number");
        }
        detail.setContractNo(contractNo);
        detail.setContractAmount(exchangeAmountScale(contractAmt));

        detail.setCreditType(this.letterCredit.getBoolean("isforward")? "2":"1"); //EB业务范围 1：一般贸易 2：买方远期信用证下的一般贸易
        detail.setCreditMode("1");//交单方式 1 信用证项下交单； 2 托收项下的交单
        detail.setCreditForm("1"); //1表示信用证，2表示保函
        detail.setOpenDate(DateUtils.formatString(this.letterCredit.getDate("bizdate"), "yyyyMMdd"));

        BigDecimal moreRate = Optional.ofNullable(this.letterCredit.getBigDecimal("amountscaleupper")).orElse(BigDecimal.ZERO);
        // Tolerance rates default to zero when unset and are truncated to whole numbers, e.g. 10.9
        // gives "10".
        detail.setMoreProportion(exchangeAmountScale(moreRate, 0));
        BigDecimal lessRate = Optional.ofNullable(this.letterCredit.getBigDecimal("amountscalelow")).orElse(BigDecimal.ZERO);
        detail.setLessProportion(exchangeAmountScale(lessRate, 0));

        // The expiry date is sent as yyyyMMdd, or as an empty string when the bill has no valid
        // date.
        String dueDateStr = "";
        Date dueDate = this.letterCredit.getDate("validdate");
        if (EmptyUtil.isNoEmpty(dueDate)) {
            dueDateStr = DateUtils.formatString(dueDate,"yyyyMMdd");
        }
        detail.setDueDate(dueDateStr);
        detail.setDueAddress(this.letterCredit.getString("validaddress"));

        detail.setApplicantAddressEN(this.letterCredit.getString("applyaddress"));
        detail.setCounterAddress(this.letterCredit.getString("benefitaddress"));

        detail.setMrgnProportion("0"); //信用证保证金比例，默认为0 ，不需要冻结
        detail.setMrgnAcc1Type(""); //保证金账户类型 应收保证金必传
        detail.setMrgnAccno("");
        detail.setMrgnCurrency("");

        String feeAcctNo = Optional.ofNullable(this.letterCredit.getDynamicObject("lfeeacctbank")).map(r -> r.getString("number")).orElse("");
        detail.setCharAccNo(feeAcctNo);
        //收费账户币种  收费账户号不为空时，为必传项，规则为开证币种
        String charCurrency = "";
        if(EmptyUtil.isNoEmpty(feeAcctNo)){
            charCurrency = currencyNum; //信用证币种
        }
        detail.setCharCurrency(charCurrency);

        String costBear = Optional.ofNullable(this.letterCredit.getDynamicObject("feepayer")).map(r -> r.getString("number")).orElse("");
        detail.setCostBear(costBear);

        // Both the name and the pinyin variant fall back to an empty string when no business
        // contact is set.
        String oprName = Optional.ofNullable(this.letterCredit.getDynamicObject("bizcontactor")).map(r -> r.getString("name")).orElse("");
        if (OnlineServiceHelper.CCB_BANKTYPE.equals(getBankTypeId())) {
            //建行银行交易的经办人 传的是中文的拼音
            oprName = Optional.ofNullable(this.letterCredit.getDynamicObject("bizcontactor")).map(r -> r.getString("fullpinyin")).orElse("");
        }
        detail.setOprNm(oprName);
        detail.setOprTel(this.letterCredit.getString("bizcontactinfo"));

        String adVBicCode = this.letterCredit.getString("noticebank");
        // The base notice bank is read only when the bill's entity type declares that property and
        // it is filled in; its SWIFT code then replaces the free-text noticebank value.
        if (this.letterCredit.getDynamicObjectType().getProperties().containsKey("basenoticebank") && EmptyUtil.isNoEmpty(this.letterCredit.getDynamicObject("basenoticebank"))) {
            adVBicCode = Optional.ofNullable(this.letterCredit.getDynamicObject("basenoticebank")).map(r -> r.getString("swift_code")).orElse("");
        }
        detail.setAdviCnapsCode(adVBicCode);
        detail.setAdviAddress(this.letterCredit.getString("bankaddress"));
        detail.setForwardCnapsCode("");
        detail.setForwardAddress("");
       
        //通知行是否保兑     
        String avWtBank = "1" ; 		//1-未要求,2-要求

        // The CCB_BANKTYPE bank category overrides the confirmation flag with "6" instead of the
        // default "1".
        if (OnlineServiceHelper.CCB_BANKTYPE.equals(getBankTypeId())) {
        	avWtBank = "6";
        }
        detail.setAvWtBank(avWtBank);
        detail.setAvWtBankBic("");
        detail.setAvWtBankNmAdd("");
        String paymenttype= letterCredit.getString("paymenttype"); //付款期限类型
        detail.setDraftCustFlg("1");

        //付款期限类型 远期
        detail.setPayType(PaymentTypeEnum.turnValToBankVal(paymenttype));
        // 远期天数为必填项目
        int forwardDays = this.letterCredit.getInt("forwarddays");

        // Forward days are sent as a plain decimal string, and the same number later prefixes the
        // mix-tenor text.
        detail.setPayDays(String.valueOf(forwardDays));

        // 付款行指示
        String conInstrction = "3" ;  //3 收到单据备妥后 ，立即电汇（邮划、 信汇、电汇） 1 对符合单据立即借记开证人账户；2  付款确 认后方借记开证人账户
        //付款行指示加字段做转化
        if (OnlineServiceHelper.CCB_BANKTYPE.equals(getBankTypeId())) {
        	// The CCB_BANKTYPE bank category switches the payment instruction from "3" to "1".
        	conInstrction = "1";
        }
        detail.setConInstructions(conInstrction);
        detail.setAcceptorCnapsCode("");
        detail.setAcceptorAddress("");
        detail.setCashWay("3"); //付款方式：3 电汇（邮划、 信汇、电汇） 1 票汇
        detail.setDraftProportion("100"); //汇票金额的比例 固定传递100
        detail.setDraftAmt("");

        detail.setMixDraftInvProportion("");  //混合付款汇票金额的比例
      	detail.setMixDraftInvAmt("");  //汇票金额
      	detail.setMixTenorType(""); //混合付款：付款时间类型
      	detail.setMixTenorDays(""); //混合付款：远期天数
        detail.setExplain(this.letterCredit.getString("validaddress")); //交单期限
        //开证行SWIFT码
        String openBankBic =  Optional.ofNullable(this.letterCredit.getDynamicObject("bank")).map(r -> r.getString("swift_code")).orElse("");
        detail.setDraweeCnapsCode(openBankBic);
        detail.setDraweeAddress("");
        // The partial-shipment and transhipment flags map true to "1" and false to "2" through
        // exchangeBooleanToStr.
        detail.setIsPartShip(exchangeBooleanToStr(this.letterCredit.getBoolean("isbatch")));
        detail.setIsTranShip(exchangeBooleanToStr(this.letterCredit.getBoolean("istransfer")));
        String shipDateStr = "";
        Date lastDate = this.letterCredit.getDate("lastdate");
        if (EmptyUtil.isNoEmpty(lastDate)) {
            shipDateStr = DateUtils.formatString(lastDate,"yyyyMMdd");
        }
        // The latest shipment date fills both ship-date fields, and both are empty when it is
        // unset.
        detail.setShipDate(shipDateStr);
        detail.setLastShipDate(shipDateStr);
        // The presentation period is sent twice: once as the raw string and once read through
        // getInt.
        detail.setPresentPeriod(this.letterCredit.getString("days"));
        detail.setPresentDay(String.valueOf(this.letterCredit.getInt("days")));
        detail.setDeliveryPort(this.letterCredit.getString("destination"));
        detail.setStartAir(this.letterCredit.getString("startplace"));
        detail.setTerminiAir(this.letterCredit.getString("unloadplace"));
        detail.setTermini(this.letterCredit.getString("destination"));//终止地
        detail.setGasDescription(this.letterCredit.getString("cargodesc"));
        detail.setDocClause(this.letterCredit.getString("billterm_tag"));
        detail.setAddClause(this.letterCredit.getString("addterm_tag"));
        detail.setRemark(this.letterCredit.getString("remark"));
        detail.setBankRefDate("");
        detail.setBankRefKey("");
        //接口（上海银行-附件地址）
        String fileUrl = TmcParameterHelper.getAppStringParameter(TmcAppEnum.LC.getId(), this.letterCredit.getLong("org_id"), "sftpurl");
        detail.setFileUrl(fileUrl);

        // The left element is the zip name and the right is the semicolon-joined list of
        // attachment URLs; see buildFileName.
        Pair<String, String> pair = buildFileName(customBizNo, this.letterCredit.getLong("id"));
        detail.setFileName(pair.getLeft()); //业务附件压缩包名称
        detail.setFileList(pair.getRight());
        //申请人全称
        String applicantName = Optional.ofNullable(this.letterCredit.getDynamicObject("org")).map(r -> r.getString("name")).orElse("");
        // For CCB_BANKTYPE, the applicant name comes from the English name of the
        // direct-connection default account instead of the organization name, and falls back to
        // empty.
        if (OnlineServiceHelper.CCB_BANKTYPE.equals(getBankTypeId())) {
            DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(this.letterCredit); //直联设置
            applicantName = Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount")).map(r -> r.getString("englishname")).orElse("");
        }
        detail.setApplicantName(applicantName);

        //受益人
        String benefiterName = Optional.ofNullable(this.letterCredit.getDynamicObject("benefiter")).map(r -> r.getLocaleString("name")).map(r -> r.getLocaleValue_en())
                .orElseGet(() -> this.letterCredit.getString("benefiterother"));
        detail.setCounterName(benefiterName);
        //受益人国家
        String twoCountryCode = Optional.ofNullable(this.letterCredit.getDynamicObject("benefitcountry")).map(r -> r.getString("twocountrycode")).orElse("");
        detail.setCounterCountry(twoCountryCode);

        String transFlag = this.letterCredit.getBoolean("ismakeover")? "1" : "0";		//1 可转让 0 不可转让
        detail.setTransFlag(transFlag);

        detail.setContractCurrency(contractCurrency); //合同币种
        detail.setAfterFrom("2");     //交单日期-from 2 开票日期 6 装运日期 3 电汇日期
        //付款期限种类
        String paymentType = exchangePaymentType();
        detail.setDocs(paymentType);
        detail.setDrawOn("1");       //于 1 开证银行 2 议付行 3 付款行 4 通知行 5 其他: open_bank other_bank

        detail.setReceiptPlace(this.letterCredit.getString("unloadplace")); //受款地点

        // The tenor text joins the forward days and the period name. For example, 90 days with
        // paymenttype invoiceforward gives docs "02" and the text "90 AFTER DATE OF INVOICE"; an
        // unmapped type gives "08" and so "... AFTER SIGHT".
        String mixTenor = forwardDays+" AFTER "+ getPaymentTypeName(paymentType);
        detail.setMixTenor(mixTenor); //关于其他增加：汇票付款期限描述

        // Charges use the fee payer's name, unlike costBear above, which uses its number. They
        // default to LAC-CUSTOMER when no payer is set.
        String charges = Optional.ofNullable(this.letterCredit.getDynamicObject("feepayer"))
                .map(r -> r.getString("name")).orElse("LAC-CUSTOMER");
        detail.setCharges(charges);
        details.add(detail);
        return details;
    }

    /**
     * Returns the bank category id of the bill's bank, or 0 when no bank is set. getDetail calls
     * it again for each bank-specific branch.
     */
    private Long getBankTypeId(){
        return Optional.ofNullable(this.letterCredit.getDynamicObject("bank")).map(r -> r.getLong("bank_cate.id")).orElse(0L);
    }

    private String exchangeBooleanToStr(boolean flag){
        return flag ? "1" : "2";
    }

    private String exchangeAmountScale(BigDecimal amount){
        return exchangeAmountScale(amount, 2);
    }

    private String exchangeAmountScale(BigDecimal amount, int scale){
        // ROUND_DOWN truncates toward zero, so -1.239 at scale 2 gives "-1.23" and 7.99 at scale 0
        // gives "7".
        return amount.setScale(scale,BigDecimal.ROUND_DOWN).toString(); // 向下取整
    }

    /**
     * Builds the zip name XMGM_<billno>_01-<count>_V01.zip together with the attachment URL list,
     * e.g. billno LC001 with three attachments gives XMGM_LC001_01-3_V01.zip.
     */
    private Pair<String,String> buildFileName(String customBizNo, long billId) {
        StringBuilder sb = new StringBuilder();
        sb.append("XMGM_");
        sb.append(customBizNo);
        sb.append("_01-");

        Map<String, List<Map<String, Object>>> attachmentMap = TmcAttachmentHelper.getAttachments("lc_lettercredit", new Long[]{billId});

        int fileNum = 0;
        String fileList = "";
        if(EmptyUtil.isNoEmpty(attachmentMap) && attachmentMap.size() >= 1){
            // The count adds up the attachment lists under every key in the map, while the URL
            // list below is taken only from the entry keyed by the bill id as a string. With no
            // attachments, the count is 0 and the list is empty.
            fileNum = attachmentMap.values().stream().map(r -> r.size()).reduce((a, b) -> a+b).orElse(0);
            List<Map<String, Object>> attList = attachmentMap.get(String.valueOf(billId));
            if (EmptyUtil.isNoEmpty(attList)) {
                List<String> urls = attList.stream().map(r -> (String)r.get("url")).collect(Collectors.toList());
                fileList = String.join(";", urls);
            }
        }

        sb.append(fileNum);
        sb.append("_V01.zip");
        return Pair.of(sb.toString(), fileList);
    }

    /**
     * Maps the bill's paymenttype to a two-digit docs code; a null or unlisted type falls through
     * to "08".
     */
    private String exchangePaymentType() {
        String paymentType = Optional.ofNullable(this.letterCredit.getString("paymenttype")).orElse("");
        String docs;
        switch (paymentType){
            case "invoiceforward":
                docs = "02";
                break;
            case "preinstforward":
                docs = "01";
                break;
            case "presentforward":
                docs = "03";
                break;
            case "sailingforward":
                docs = "06";
                break;
            default:
                docs = "08";
                break;
        }

        return docs;
    }

    /**
     * Turns a docs code back into the English period phrase used in the tenor text; any code other
     * than the four listed, including "08", yields SIGHT.
     */
    private String getPaymentTypeName(String number) {
        String name;
        switch (number){
            case "02":
                name = "DATE OF INVOICE";
                break;
            case "01":
                name = "B/L DATE";
                break;
            case "03":
                name = "DRAFT DATE";
                break;
            case "06":
                name = "DATE OF SHIPMENT";
                break;
            default:
                name = "SIGHT";
                break;
        }

        return name;
    }
}
