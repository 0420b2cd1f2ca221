// Stand-in for the framework's file download request.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class ArrivalFileDownloadRequest extends EBRequest {
    private ArrivalFileDownloadBody body;

    public ArrivalFileDownloadBody getBody() { return body; }
    public void setBody(ArrivalFileDownloadBody body) { this.body = body; }
}
