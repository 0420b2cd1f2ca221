// Stand-in for the framework's credit query request.
package kd.tmc.fbp.webapi.ebentity.biz.querycredit;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public class QueryCreditRequest extends EBRequest {
    private QueryCreditBody body;

    public QueryCreditBody getBody() { return body; }
    public void setBody(QueryCreditBody body) { this.body = body; }
}
