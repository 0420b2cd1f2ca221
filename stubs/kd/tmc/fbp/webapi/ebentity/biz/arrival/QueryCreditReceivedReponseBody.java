// Stand-in for the framework's received-credit query answer body.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

import java.util.List;

public class QueryCreditReceivedReponseBody {
    private List<QueryCreditReceivedReponseDetail> receivedCredits;
    private String keepFlag;
    private String pageNum;

    public List<QueryCreditReceivedReponseDetail> getReceivedCredits() { return receivedCredits; }
    public void setReceivedCredits(List<QueryCreditReceivedReponseDetail> receivedCredits) { this.receivedCredits = receivedCredits; }
    public String getKeepFlag() { return keepFlag; }
    public void setKeepFlag(String keepFlag) { this.keepFlag = keepFlag; }
    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }
}
