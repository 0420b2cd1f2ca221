// Stand-in for the framework's credit query answer body.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

import java.util.List;

public class QueryCreditResponseBody {
    private List<QueryCreditResponseDetail> credits;
    private String keepFlag;
    private String pageNum;

    public List<QueryCreditResponseDetail> getCredits() { return credits; }
    public void setCredits(List<QueryCreditResponseDetail> credits) { this.credits = credits; }
    public String getKeepFlag() { return keepFlag; }
    public void setKeepFlag(String keepFlag) { this.keepFlag = keepFlag; }
    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }
}
