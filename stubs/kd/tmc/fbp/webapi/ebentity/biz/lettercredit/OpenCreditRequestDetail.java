// Stand-in for the framework's open-credit / arrival-commit request detail.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

public class OpenCreditRequestDetail {
    private String detailSeqID;
    private String detailBizNo;
    private String applicantCreditNum;
    private String creditNo;
    private String currency;
    private String amount;
    private String contractNo;
    private String contractAmount;
    private String creditType;
    private String creditMode;
    private String creditForm;
    private String openDate;
    private String moreProportion;
    private String lessProportion;
    private String dueDate;
    private String dueAddress;
    private String applicantAddressEN;
    private String counterAddress;
    private String mrgnProportion;
    private String mrgnAcc1Type;
    private String mrgnAccno;
    private String mrgnCurrency;
    private String charAccNo;
    private String charCurrency;
    private String costBear;
    private String oprNm;
    private String oprTel;
    private String adviCnapsCode;
    private String adviAddress;
    private String forwardCnapsCode;
    private String forwardAddress;
    private String avWtBank;
    private String avWtBankBic;
    private String avWtBankNmAdd;
    private String draftCustFlg;
    private String payType;
    private String payDays;
    private String conInstructions;
    private String acceptorCnapsCode;
    private String acceptorAddress;
    private String cashWay;
    private String draftProportion;
    private String draftAmt;
    private String mixDraftInvProportion;
    private String mixDraftInvAmt;
    private String mixTenorType;
    private String mixTenorDays;
    private String explain;
    private String draweeCnapsCode;
    private String draweeAddress;
    private String isPartShip;
    private String isTranShip;
    private String shipDate;
    private String lastShipDate;
    private String presentPeriod;
    private String presentDay;
    private String deliveryPort;
    private String startAir;
    private String terminiAir;
    private String termini;
    private String gasDescription;
    private String docClause;
    private String addClause;
    private String remark;
    private String bankRefDate;
    private String bankRefKey;
    private String fileUrl;
    private String fileName;
    private String fileList;
    private String applicantName;
    private String counterName;
    private String counterCountry;
    private String transFlag;
    private String contractCurrency;
    private String afterFrom;
    private String docs;
    private String drawOn;
    private String receiptPlace;
    private String mixTenor;
    private String charges;
    private String acptDate;
    private String receivedNo;
    private String busAmt;
    private String busCurrency;
    private String txnPscpt;
    private String payAccno;
    private String payAccCurrency;
    private String payAmt;
    private String payAccno2;
    private String payAccCurrency2;
    private String payAmt2;
    private String payeeCountry;
    private String payNature;
    private String ibpIsref;
    private String ibpPaytype;
    private String tranCode;
    private String corrAmt;
    private String ibpRegno;
    private String costBearParty;
    private String feeMode;
    private String docPcsMode;
    private String reject;

    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
    public String getApplicantCreditNum() { return applicantCreditNum; }
    public void setApplicantCreditNum(String applicantCreditNum) { this.applicantCreditNum = applicantCreditNum; }
    public String getCreditNo() { return creditNo; }
    public void setCreditNo(String creditNo) { this.creditNo = creditNo; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getContractAmount() { return contractAmount; }
    public void setContractAmount(String contractAmount) { this.contractAmount = contractAmount; }
    public String getCreditType() { return creditType; }
    public void setCreditType(String creditType) { this.creditType = creditType; }
    public String getCreditMode() { return creditMode; }
    public void setCreditMode(String creditMode) { this.creditMode = creditMode; }
    public String getCreditForm() { return creditForm; }
    public void setCreditForm(String creditForm) { this.creditForm = creditForm; }
    public String getOpenDate() { return openDate; }
    public void setOpenDate(String openDate) { this.openDate = openDate; }
    public String getMoreProportion() { return moreProportion; }
    public void setMoreProportion(String moreProportion) { this.moreProportion = moreProportion; }
    public String getLessProportion() { return lessProportion; }
    public void setLessProportion(String lessProportion) { this.lessProportion = lessProportion; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getDueAddress() { return dueAddress; }
    public void setDueAddress(String dueAddress) { this.dueAddress = dueAddress; }
    public String getApplicantAddressEN() { return applicantAddressEN; }
    public void setApplicantAddressEN(String applicantAddressEN) { this.applicantAddressEN = applicantAddressEN; }
    public String getCounterAddress() { return counterAddress; }
    public void setCounterAddress(String counterAddress) { this.counterAddress = counterAddress; }
    public String getMrgnProportion() { return mrgnProportion; }
    public void setMrgnProportion(String mrgnProportion) { this.mrgnProportion = mrgnProportion; }
    public String getMrgnAcc1Type() { return mrgnAcc1Type; }
    public void setMrgnAcc1Type(String mrgnAcc1Type) { this.mrgnAcc1Type = mrgnAcc1Type; }
    public String getMrgnAccno() { return mrgnAccno; }
    public void setMrgnAccno(String mrgnAccno) { this.mrgnAccno = mrgnAccno; }
    public String getMrgnCurrency() { return mrgnCurrency; }
    public void setMrgnCurrency(String mrgnCurrency) { this.mrgnCurrency = mrgnCurrency; }
    public String getCharAccNo() { return charAccNo; }
    public void setCharAccNo(String charAccNo) { this.charAccNo = charAccNo; }
    public String getCharCurrency() { return charCurrency; }
    public void setCharCurrency(String charCurrency) { this.charCurrency = charCurrency; }
    public String getCostBear() { return costBear; }
    public void setCostBear(String costBear) { this.costBear = costBear; }
    public String getOprNm() { return oprNm; }
    public void setOprNm(String oprNm) { this.oprNm = oprNm; }
    public String getOprTel() { return oprTel; }
    public void setOprTel(String oprTel) { this.oprTel = oprTel; }
    public String getAdviCnapsCode() { return adviCnapsCode; }
    public void setAdviCnapsCode(String adviCnapsCode) { this.adviCnapsCode = adviCnapsCode; }
    public String getAdviAddress() { return adviAddress; }
    public void setAdviAddress(String adviAddress) { this.adviAddress = adviAddress; }
    public String getForwardCnapsCode() { return forwardCnapsCode; }
    public void setForwardCnapsCode(String forwardCnapsCode) { this.forwardCnapsCode = forwardCnapsCode; }
    public String getForwardAddress() { return forwardAddress; }
    public void setForwardAddress(String forwardAddress) { this.forwardAddress = forwardAddress; }
    public String getAvWtBank() { return avWtBank; }
    public void setAvWtBank(String avWtBank) { this.avWtBank = avWtBank; }
    public String getAvWtBankBic() { return avWtBankBic; }
    public void setAvWtBankBic(String avWtBankBic) { this.avWtBankBic = avWtBankBic; }
    public String getAvWtBankNmAdd() { return avWtBankNmAdd; }
    public void setAvWtBankNmAdd(String avWtBankNmAdd) { this.avWtBankNmAdd = avWtBankNmAdd; }
    public String getDraftCustFlg() { return draftCustFlg; }
    public void setDraftCustFlg(String draftCustFlg) { this.draftCustFlg = draftCustFlg; }
    public String getPayType() { return payType; }
    public void setPayType(String payType) { this.payType = payType; }
    public String getPayDays() { return payDays; }
    public void setPayDays(String payDays) { this.payDays = payDays; }
    public String getConInstructions() { return conInstructions; }
    public void setConInstructions(String conInstructions) { this.conInstructions = conInstructions; }
    public String getAcceptorCnapsCode() { return acceptorCnapsCode; }
    public void setAcceptorCnapsCode(String acceptorCnapsCode) { this.acceptorCnapsCode = acceptorCnapsCode; }
    public String getAcceptorAddress() { return acceptorAddress; }
    public void setAcceptorAddress(String acceptorAddress) { this.acceptorAddress = acceptorAddress; }
    public String getCashWay() { return cashWay; }
    public void setCashWay(String cashWay) { this.cashWay = cashWay; }
    public String getDraftProportion() { return draftProportion; }
    public void setDraftProportion(String draftProportion) { this.draftProportion = draftProportion; }
    public String getDraftAmt() { return draftAmt; }
    public void setDraftAmt(String draftAmt) { this.draftAmt = draftAmt; }
    public String getMixDraftInvProportion() { return mixDraftInvProportion; }
    public void setMixDraftInvProportion(String mixDraftInvProportion) { this.mixDraftInvProportion = mixDraftInvProportion; }
    public String getMixDraftInvAmt() { return mixDraftInvAmt; }
    public void setMixDraftInvAmt(String mixDraftInvAmt) { this.mixDraftInvAmt = mixDraftInvAmt; }
    public String getMixTenorType() { return mixTenorType; }
    public void setMixTenorType(String mixTenorType) { this.mixTenorType = mixTenorType; }
    public String getMixTenorDays() { return mixTenorDays; }
    public void setMixTenorDays(String mixTenorDays) { this.mixTenorDays = mixTenorDays; }
    public String getExplain() { return explain; }
    public void setExplain(String explain) { this.explain = explain; }
    public String getDraweeCnapsCode() { return draweeCnapsCode; }
    public void setDraweeCnapsCode(String draweeCnapsCode) { this.draweeCnapsCode = draweeCnapsCode; }
    public String getDraweeAddress() { return draweeAddress; }
    public void setDraweeAddress(String draweeAddress) { this.draweeAddress = draweeAddress; }
    public String getIsPartShip() { return isPartShip; }
    public void setIsPartShip(String isPartShip) { this.isPartShip = isPartShip; }
    public String getIsTranShip() { return isTranShip; }
    public void setIsTranShip(String isTranShip) { this.isTranShip = isTranShip; }
    public String getShipDate() { return shipDate; }
    public void setShipDate(String shipDate) { this.shipDate = shipDate; }
    public String getLastShipDate() { return lastShipDate; }
    public void setLastShipDate(String lastShipDate) { this.lastShipDate = lastShipDate; }
    public String getPresentPeriod() { return presentPeriod; }
    public void setPresentPeriod(String presentPeriod) { this.presentPeriod = presentPeriod; }
    public String getPresentDay() { return presentDay; }
    public void setPresentDay(String presentDay) { this.presentDay = presentDay; }
    public String getDeliveryPort() { return deliveryPort; }
    public void setDeliveryPort(String deliveryPort) { this.deliveryPort = deliveryPort; }
    public String getStartAir() { return startAir; }
    public void setStartAir(String startAir) { this.startAir = startAir; }
    public String getTerminiAir() { return terminiAir; }
    public void setTerminiAir(String terminiAir) { this.terminiAir = terminiAir; }
    public String getTermini() { return termini; }
    public void setTermini(String termini) { this.termini = termini; }
    public String getGasDescription() { return gasDescription; }
    public void setGasDescription(String gasDescription) { this.gasDescription = gasDescription; }
    public String getDocClause() { return docClause; }
    public void setDocClause(String docClause) { this.docClause = docClause; }
    public String getAddClause() { return addClause; }
    public void setAddClause(String addClause) { this.addClause = addClause; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getBankRefDate() { return bankRefDate; }
    public void setBankRefDate(String bankRefDate) { this.bankRefDate = bankRefDate; }
    public String getBankRefKey() { return bankRefKey; }
    public void setBankRefKey(String bankRefKey) { this.bankRefKey = bankRefKey; }
    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileList() { return fileList; }
    public void setFileList(String fileList) { this.fileList = fileList; }
    public String getApplicantName() { return applicantName; }
    public void setApplicantName(String applicantName) { this.applicantName = applicantName; }
    public String getCounterName() { return counterName; }
    public void setCounterName(String counterName) { this.counterName = counterName; }
    public String getCounterCountry() { return counterCountry; }
    public void setCounterCountry(String counterCountry) { this.counterCountry = counterCountry; }
    public String getTransFlag() { return transFlag; }
    public void setTransFlag(String transFlag) { this.transFlag = transFlag; }
    public String getContractCurrency() { return contractCurrency; }
    public void setContractCurrency(String contractCurrency) { this.contractCurrency = contractCurrency; }
    public String getAfterFrom() { return afterFrom; }
    public void setAfterFrom(String afterFrom) { this.afterFrom = afterFrom; }
    public String getDocs() { return docs; }
    public void setDocs(String docs) { this.docs = docs; }
    public String getDrawOn() { return drawOn; }
    public void setDrawOn(String drawOn) { this.drawOn = drawOn; }
    public String getReceiptPlace() { return receiptPlace; }
    public void setReceiptPlace(String receiptPlace) { this.receiptPlace = receiptPlace; }
    public String getMixTenor() { return mixTenor; }
    public void setMixTenor(String mixTenor) { this.mixTenor = mixTenor; }
    public String getCharges() { return charges; }
    public void setCharges(String charges) { this.charges = charges; }
    public String getAcptDate() { return acptDate; }
    public void setAcptDate(String acptDate) { this.acptDate = acptDate; }
    public String getReceivedNo() { return receivedNo; }
    public void setReceivedNo(String receivedNo) { this.receivedNo = receivedNo; }
    public String getBusAmt() { return busAmt; }
    public void setBusAmt(String busAmt) { this.busAmt = busAmt; }
    public String getBusCurrency() { return busCurrency; }
    public void setBusCurrency(String busCurrency) { this.busCurrency = busCurrency; }
    public String getTxnPscpt() { return txnPscpt; }
    public void setTxnPscpt(String txnPscpt) { this.txnPscpt = txnPscpt; }
    public String getPayAccno() { return payAccno; }
    public void setPayAccno(String payAccno) { this.payAccno = payAccno; }
    public String getPayAccCurrency() { return payAccCurrency; }
    public void setPayAccCurrency(String payAccCurrency) { this.payAccCurrency = payAccCurrency; }
    public String getPayAmt() { return payAmt; }
    public void setPayAmt(String payAmt) { this.payAmt = payAmt; }
    public String getPayAccno2() { return payAccno2; }
    public void setPayAccno2(String payAccno2) { this.payAccno2 = payAccno2; }
    public String getPayAccCurrency2() { return payAccCurrency2; }
    public void setPayAccCurrency2(String payAccCurrency2) { this.payAccCurrency2 = payAccCurrency2; }
    public String getPayAmt2() { return payAmt2; }
    public void setPayAmt2(String payAmt2) { this.payAmt2 = payAmt2; }
    public String getPayeeCountry() { return payeeCountry; }
    public void setPayeeCountry(String payeeCountry) { this.payeeCountry = payeeCountry; }
    public String getPayNature() { return payNature; }
    public void setPayNature(String payNature) { this.payNature = payNature; }
    public String getIbpIsref() { return ibpIsref; }
    public void setIbpIsref(String ibpIsref) { this.ibpIsref = ibpIsref; }
    public String getIbpPaytype() { return ibpPaytype; }
    public void setIbpPaytype(String ibpPaytype) { this.ibpPaytype = ibpPaytype; }
    public String getTranCode() { return tranCode; }
    public void setTranCode(String tranCode) { this.tranCode = tranCode; }
    public String getCorrAmt() { return corrAmt; }
    public void setCorrAmt(String corrAmt) { this.corrAmt = corrAmt; }
    public String getIbpRegno() { return ibpRegno; }
    public void setIbpRegno(String ibpRegno) { this.ibpRegno = ibpRegno; }
    public String getCostBearParty() { return costBearParty; }
    public void setCostBearParty(String costBearParty) { this.costBearParty = costBearParty; }
    public String getFeeMode() { return feeMode; }
    public void setFeeMode(String feeMode) { this.feeMode = feeMode; }
    public String getDocPcsMode() { return docPcsMode; }
    public void setDocPcsMode(String docPcsMode) { this.docPcsMode = docPcsMode; }
    public String getReject() { return reject; }
    public void setReject(String reject) { this.reject = reject; }
}
