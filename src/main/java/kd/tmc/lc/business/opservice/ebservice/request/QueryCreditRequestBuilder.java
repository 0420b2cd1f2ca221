/*
 * Builds a credit query request from the map returned by a QueryCreditDataSource. The header gets
 * business types and operator; the body gets the batch sequence id, applicant credit number, start
 * and end dates, page number and an optional credit number.
 */
package kd.tmc.lc.business.opservice.ebservice.request;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.querycredit.QueryCreditBody;
import kd.tmc.fbp.webapi.ebentity.biz.querycredit.QueryCreditRequest;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit.QueryCreditDataSource;

public class QueryCreditRequestBuilder extends AbstractRequestBuilder {
	private final String bizType;

	private final String subBizType;

	public QueryCreditRequestBuilder(IEBRequestDataSource dataSource, String bizType, String subBizType) {
		super(dataSource);
		this.bizType = bizType;
		this.subBizType = subBizType;
	}

	@Override
	protected EBHeader buildHeader() {
		EBHeader header = super.buildHeader();
		header.setBizType(bizType);
		header.setSubBizType(subBizType);
		header.setOperatorId(RequestContext.get().getUserId());
		return header;
	}

	@Override
	public EBRequest buildRequest() {
		QueryCreditRequest request = new QueryCreditRequest();
		request.setHeader(buildHeader());
		request.setBody(buildBody());
		return request;
	}

	private QueryCreditBody buildBody() {
		QueryCreditBody body = new QueryCreditBody();
		// Requires the constructor to have received a QueryCreditDataSource; any other type throws
		// ClassCastException here.
		QueryCreditDataSource dataSource = (QueryCreditDataSource) getDataSource();
		Map<String, Object> queryCredit = dataSource.getQueryCredit();
		body.setBatchSeqId(dataSource.getBatchSeqId());
		// Map values are cast to String, so the caller must store these fields as text; absent
		// keys become null.
		body.setApplicantCreditNum((String) queryCredit.get("applicantcreditnum"));
		body.setStartDate((String) queryCredit.get("startdate"));
		body.setEndDate((String) queryCredit.get("enddate"));
		body.setPageNum((String) queryCredit.get("pageNum"));
		// Read under the key creditNo; the credit number is set only when EmptyUtil.isNoEmpty
		// accepts it.
		String creditNo = (String) queryCredit.get("creditNo");
		if(EmptyUtil.isNoEmpty(creditNo)){
			body.setCreditNo(creditNo);
		}
		return body;
	}
}
