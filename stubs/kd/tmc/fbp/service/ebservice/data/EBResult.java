// Stand-in for the framework's bank-link result of one bill.
package kd.tmc.fbp.service.ebservice.data;

public class EBResult {
    private EBResultStatusCode statusCode;
    private String errMsg;
    private Long bankBillId;

    public EBResultStatusCode getStatusCode() { return statusCode; }
    public void setStatusCode(EBResultStatusCode statusCode) { this.statusCode = statusCode; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public void setBankBillId(Long bankBillId) { this.bankBillId = bankBillId; }
}
