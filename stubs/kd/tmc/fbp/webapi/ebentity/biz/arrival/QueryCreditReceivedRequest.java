// Stand-in for the framework's received-credit query request.
package kd.tmc.fbp.webapi.ebentity.biz.arrival;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class QueryCreditReceivedRequest extends EBRequest {
    private QueryCreditReceivedBody body;

    public QueryCreditReceivedBody getBody() { return body; }
    public void setBody(QueryCreditReceivedBody body) { this.body = body; }
}
