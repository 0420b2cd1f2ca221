// Stand-in for the framework's received-credit query answer detail.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

import java.util.List;

public class QueryCreditReceivedReponseDetail {
    private String currency;
    private String creditNo;
    private String receivedNo;
    private String amount;
    private String prsBankCharge;
    private String openDate;
    private String contractNo;
    private String contractAmount;
    private String creditType;
    private String receivedFlag;
    private String fBankName;
    private String fBankCnapsCode;
    private String fDate;
    private String rDate;
    private String rDate2;
    private String remitAmount;
    private String startDate;
    private String explain;
    private String dueDate;
    private String draftNo;
    private String wayNo;
    private String billInfo;
    private String billDisDesc;
    private String docs;
    private String batchNo;
    private String status;
    private String creditCurrency;
    private String payeeAccName;
    private String tenor;
    private String payeeBankNameAndAdd;
    private String acptStatus;
    private List<FileListDetail> fileList;

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getCreditNo() { return creditNo; }
    public void setCreditNo(String creditNo) { this.creditNo = creditNo; }
    public String getReceivedNo() { return receivedNo; }
    public void setReceivedNo(String receivedNo) { this.receivedNo = receivedNo; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getPrsBankCharge() { return prsBankCharge; }
    public void setPrsBankCharge(String prsBankCharge) { this.prsBankCharge = prsBankCharge; }
    public String getOpenDate() { return openDate; }
    public void setOpenDate(String openDate) { this.openDate = openDate; }
    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getContractAmount() { return contractAmount; }
    public void setContractAmount(String contractAmount) { this.contractAmount = contractAmount; }
    public String getCreditType() { return creditType; }
    public void setCreditType(String creditType) { this.creditType = creditType; }
    public String getReceivedFlag() { return receivedFlag; }
    public void setReceivedFlag(String receivedFlag) { this.receivedFlag = receivedFlag; }
    public String getfBankName() { return fBankName; }
    public void setfBankName(String fBankName) { this.fBankName = fBankName; }
    public String getfBankCnapsCode() { return fBankCnapsCode; }
    public void setfBankCnapsCode(String fBankCnapsCode) { this.fBankCnapsCode = fBankCnapsCode; }
    public String getfDate() { return fDate; }
    public void setfDate(String fDate) { this.fDate = fDate; }
    public String getrDate() { return rDate; }
    public void setrDate(String rDate) { this.rDate = rDate; }
    public String getrDate2() { return rDate2; }
    public void setrDate2(String rDate2) { this.rDate2 = rDate2; }
    public String getRemitAmount() { return remitAmount; }
    public void setRemitAmount(String remitAmount) { this.remitAmount = remitAmount; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getExplain() { return explain; }
    public void setExplain(String explain) { this.explain = explain; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getDraftNo() { return draftNo; }
    public void setDraftNo(String draftNo) { this.draftNo = draftNo; }
    public String getWayNo() { return wayNo; }
    public void setWayNo(String wayNo) { this.wayNo = wayNo; }
    public String getBillInfo() { return billInfo; }
    public void setBillInfo(String billInfo) { this.billInfo = billInfo; }
    public String getBillDisDesc() { return billDisDesc; }
    public void setBillDisDesc(String billDisDesc) { this.billDisDesc = billDisDesc; }
    public String getDocs() { return docs; }
    public void setDocs(String docs) { this.docs = docs; }
    public String getBatchNo() { return batchNo; }
    public void setBatchNo(String batchNo) { this.batchNo = batchNo; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getCreditCurrency() { return creditCurrency; }
    public void setCreditCurrency(String creditCurrency) { this.creditCurrency = creditCurrency; }
    public String getPayeeAccName() { return payeeAccName; }
    public void setPayeeAccName(String payeeAccName) { this.payeeAccName = payeeAccName; }
    public String getTenor() { return tenor; }
    public void setTenor(String tenor) { this.tenor = tenor; }
    public String getPayeeBankNameAndAdd() { return payeeBankNameAndAdd; }
    public void setPayeeBankNameAndAdd(String payeeBankNameAndAdd) { this.payeeBankNameAndAdd = payeeBankNameAndAdd; }
    public String getAcptStatus() { return acptStatus; }
    public void setAcptStatus(String acptStatus) { this.acptStatus = acptStatus; }
    public List<FileListDetail> getFileList() { return fileList; }
    public void setFileList(List<FileListDetail> fileList) { this.fileList = fileList; }
}
