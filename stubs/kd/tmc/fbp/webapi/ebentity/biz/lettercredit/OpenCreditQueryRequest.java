// Stand-in for the framework's open-credit status query request.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class OpenCreditQueryRequest extends EBRequest {
    private OpenCreditQueryBody body;

    public OpenCreditQueryBody getBody() { return body; }
    public void setBody(OpenCreditQueryBody body) { this.body = body; }
}
