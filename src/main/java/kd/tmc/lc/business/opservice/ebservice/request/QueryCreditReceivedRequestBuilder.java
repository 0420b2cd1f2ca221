/*
 * Builds a query request for received credits from a map of query fields held by the data source,
 * which must be a QueryCreditReceivedDataSource. The header gets business types and operator. The
 * body gets the batch sequence id, applicant credit number, date range and page number, plus a
 * credit number only when one is given.
 */
package kd.tmc.lc.business.opservice.ebservice.request;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.QueryCreditReceivedBody;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.QueryCreditReceivedRequest;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival.QueryCreditReceivedDataSource;

public class QueryCreditReceivedRequestBuilder extends AbstractRequestBuilder {

	private final String bizType;

	private final String subBizType;

	public QueryCreditReceivedRequestBuilder(IEBRequestDataSource dataSource, String bizType, String subBizType) {
		super(dataSource);
		this.bizType = bizType;
		this.subBizType = subBizType;
	}

	@Override
	public EBRequest buildRequest() {
		QueryCreditReceivedRequest request = new QueryCreditReceivedRequest();
		request.setHeader(buildHeader());
		request.setBody(buildBody());
		return request;
	}

	@Override
	protected EBHeader buildHeader() {
		EBHeader header = super.buildHeader();
		header.setBizType(bizType);
		header.setSubBizType(subBizType);
		header.setOperatorId(RequestContext.get().getUserId());
		return header;
	}

    private QueryCreditReceivedBody buildBody() {
        QueryCreditReceivedBody body = new QueryCreditReceivedBody();
        // Throws ClassCastException if the constructor received another data source type.
        QueryCreditReceivedDataSource dataSource = (QueryCreditReceivedDataSource) getDataSource();
        Map<String, Object> queryCredit = dataSource.getQueryArrival();
        body.setBatchSeqId(dataSource.getBatchSeqId());
        // Each value must be a String or absent: a missing key leaves the field null, and any
        // other type throws on the cast.
        body.setApplicantCreditNum((String) queryCredit.get("applicantcreditnum"));
        body.setStartDate((String) queryCredit.get("startdate"));
        body.setEndDate((String) queryCredit.get("enddate"));
        body.setPageNum((String) queryCredit.get("pageNum"));
        String creditNo = (String) queryCredit.get("creditno");
        // The key read is creditno. An empty credit number is not sent, so the body field stays as
        // constructed.
        if(EmptyUtil.isNoEmpty(creditNo)){
            body.setCreditNo(creditNo);
        }
        return body;
    }
}
