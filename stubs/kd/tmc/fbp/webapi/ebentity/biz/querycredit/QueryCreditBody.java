// Stand-in for the framework's credit query body.
package kd.tmc.fbp.webapi.ebentity.biz.querycredit;

public class QueryCreditBody {
    private String batchSeqId;
    private String applicantCreditNum;
    private String startDate;
    private String endDate;
    private String pageNum;
    private String creditNo;

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public String getApplicantCreditNum() { return applicantCreditNum; }
    public void setApplicantCreditNum(String applicantCreditNum) { this.applicantCreditNum = applicantCreditNum; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getEndDate() { return endDate; }
    public void setEndDate(String endDate) { this.endDate = endDate; }
    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }
    public String getCreditNo() { return creditNo; }
    public void setCreditNo(String creditNo) { this.creditNo = creditNo; }
}
