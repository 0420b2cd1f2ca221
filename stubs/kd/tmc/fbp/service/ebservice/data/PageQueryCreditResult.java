// Stand-in for the framework's bank-link result of one page of a paged query.
package kd.tmc.fbp.service.ebservice.data;

public class PageQueryCreditResult extends EBResult {
    private String keepFlag;
    private String pageNum;

    public String getKeepFlag() { return keepFlag; }
    public void setKeepFlag(String keepFlag) { this.keepFlag = keepFlag; }
    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }
}
