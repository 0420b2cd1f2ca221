// Stand-in for the framework's open-credit request.
package kd.tmc.fbp.webapi.ebentity.biz.lettercredit;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class OpenCreditRequest extends EBRequest {
    private OpenCreditRequestBody body;

    public OpenCreditRequestBody getBody() { return body; }
    public void setBody(OpenCreditRequestBody body) { this.body = body; }
}
