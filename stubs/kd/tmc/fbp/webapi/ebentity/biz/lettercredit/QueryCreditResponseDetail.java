// Stand-in for the framework's credit query answer detail.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

public class QueryCreditResponseDetail {
    private String creditNo;
    private String currency;
    private String amount;
    private String contractNo;
    private String openDate;
    private String contractAmount;
    private String creditType;
    private String creditForm;
    private String creditMode;
    private String moreProportion;
    private String lessProportion;
    private String dueDate;
    private String dueAddress;
    private String applicantName;
    private String applicantAddressEN;
    private String counterName;
    private String counterAddress;
    private String charAccNo;
    private String charCurrency;
    private String costBear;
    private String adviCnapsCode;
    private String adviAddress;
    private String forwardCnapsCode;
    private String forwardAddress;
    private String avWtBank;
    private String avWtBankBic;
    private String avWtBankNmAdd;
    private String conInstructions;
    private String acceptorCnapsCode;
    private String acceptorAddress;
    private String draftCustFlg;
    private String cashWay;
    private String draftProportion;
    private String draftAmt;
    private String payType;
    private String payDays;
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
    private String gasDescription;
    private String termini;
    private String docClause;
    private String addClause;
    private String otherBankInstruction;
    private String abTimes;
    private String spotArriveAmt;
    private String forwardArriveAmt;
    private String payAmtDone;
    private String creditStatus;
    private String issuingBankBIC;
    private String detailBizNo;

    public String getCreditNo() { return creditNo; }
    public void setCreditNo(String creditNo) { this.creditNo = creditNo; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getOpenDate() { return openDate; }
    public void setOpenDate(String openDate) { this.openDate = openDate; }
    public String getContractAmount() { return contractAmount; }
    public void setContractAmount(String contractAmount) { this.contractAmount = contractAmount; }
    public String getCreditType() { return creditType; }
    public void setCreditType(String creditType) { this.creditType = creditType; }
    public String getCreditForm() { return creditForm; }
    public void setCreditForm(String creditForm) { this.creditForm = creditForm; }
    public String getCreditMode() { return creditMode; }
    public void setCreditMode(String creditMode) { this.creditMode = creditMode; }
    public String getMoreProportion() { return moreProportion; }
    public void setMoreProportion(String moreProportion) { this.moreProportion = moreProportion; }
    public String getLessProportion() { return lessProportion; }
    public void setLessProportion(String lessProportion) { this.lessProportion = lessProportion; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getDueAddress() { return dueAddress; }
    public void setDueAddress(String dueAddress) { this.dueAddress = dueAddress; }
    public String getApplicantName() { return applicantName; }
    public void setApplicantName(String applicantName) { this.applicantName = applicantName; }
    public String getApplicantAddressEN() { return applicantAddressEN; }
    public void setApplicantAddressEN(String applicantAddressEN) { this.applicantAddressEN = applicantAddressEN; }
    public String getCounterName() { return counterName; }
    public void setCounterName(String counterName) { this.counterName = counterName; }
    public String getCounterAddress() { return counterAddress; }
    public void setCounterAddress(String counterAddress) { this.counterAddress = counterAddress; }
    public String getCharAccNo() { return charAccNo; }
    public void setCharAccNo(String charAccNo) { this.charAccNo = charAccNo; }
    public String getCharCurrency() { return charCurrency; }
    public void setCharCurrency(String charCurrency) { this.charCurrency = charCurrency; }
    public String getCostBear() { return costBear; }
    public void setCostBear(String costBear) { this.costBear = costBear; }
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
    public String getConInstructions() { return conInstructions; }
    public void setConInstructions(String conInstructions) { this.conInstructions = conInstructions; }
    public String getAcceptorCnapsCode() { return acceptorCnapsCode; }
    public void setAcceptorCnapsCode(String acceptorCnapsCode) { this.acceptorCnapsCode = acceptorCnapsCode; }
    public String getAcceptorAddress() { return acceptorAddress; }
    public void setAcceptorAddress(String acceptorAddress) { this.acceptorAddress = acceptorAddress; }
    public String getDraftCustFlg() { return draftCustFlg; }
    public void setDraftCustFlg(String draftCustFlg) { this.draftCustFlg = draftCustFlg; }
    public String getCashWay() { return cashWay; }
    public void setCashWay(String cashWay) { this.cashWay = cashWay; }
    public String getDraftProportion() { return draftProportion; }
    public void setDraftProportion(String draftProportion) { this.draftProportion = draftProportion; }
    public String getDraftAmt() { return draftAmt; }
    public void setDraftAmt(String draftAmt) { this.draftAmt = draftAmt; }
    public String getPayType() { return payType; }
    public void setPayType(String payType) { this.payType = payType; }
    public String getPayDays() { return payDays; }
    public void setPayDays(String payDays) { this.payDays = payDays; }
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
    public String getGasDescription() { return gasDescription; }
    public void setGasDescription(String gasDescription) { this.gasDescription = gasDescription; }
    public String getTermini() { return termini; }
    public void setTermini(String termini) { this.termini = termini; }
    public String getDocClause() { return docClause; }
    public void setDocClause(String docClause) { this.docClause = docClause; }
    public String getAddClause() { return addClause; }
    public void setAddClause(String addClause) { this.addClause = addClause; }
    public String getOtherBankInstruction() { return otherBankInstruction; }
    public void setOtherBankInstruction(String otherBankInstruction) { this.otherBankInstruction = otherBankInstruction; }
    public String getAbTimes() { return abTimes; }
    public void setAbTimes(String abTimes) { this.abTimes = abTimes; }
    public String getSpotArriveAmt() { return spotArriveAmt; }
    public void setSpotArriveAmt(String spotArriveAmt) { this.spotArriveAmt = spotArriveAmt; }
    public String getForwardArriveAmt() { return forwardArriveAmt; }
    public void setForwardArriveAmt(String forwardArriveAmt) { this.forwardArriveAmt = forwardArriveAmt; }
    public String getPayAmtDone() { return payAmtDone; }
    public void setPayAmtDone(String payAmtDone) { this.payAmtDone = payAmtDone; }
    public String getCreditStatus() { return creditStatus; }
    public void setCreditStatus(String creditStatus) { this.creditStatus = creditStatus; }
    public String getIssuingBankBIC() { return issuingBankBIC; }
    public void setIssuingBankBIC(String issuingBankBIC) { this.issuingBankBIC = issuingBankBIC; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
}
