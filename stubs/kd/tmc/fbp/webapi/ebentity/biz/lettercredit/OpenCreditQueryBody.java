// Stand-in for the framework's open-credit status query body.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

public class OpenCreditQueryBody {
    private String batchSeqId;
    private String forceQuery;

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public String getForceQuery() { return forceQuery; }
    public void setForceQuery(String forceQuery) { this.forceQuery = forceQuery; }
}
