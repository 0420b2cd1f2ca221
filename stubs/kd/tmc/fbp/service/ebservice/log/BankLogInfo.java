// Stand-in for the framework's bank-exchange log key.
package kd.tmc.fbp.service.ebservice.log;

public class BankLogInfo {
    private Long sourceId;
    private String billNo;
    private String entityName;
    private Long orgid;

    public Long getSourceId() { return sourceId; }
    public void setSourceId(Long sourceId) { this.sourceId = sourceId; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public Long getOrgid() { return orgid; }
    public void setOrgid(Long orgid) { this.orgid = orgid; }
}
