/*
 * Builds an OpenCreditQueryRequest. The header is the shared one with business types and operator,
 * and the body carries only the data source's batch sequence id and an empty force query value.
 */
package kd.tmc.lc.business.opservice.ebservice.request;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditQueryBody;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditQueryRequest;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;

public class OpenCreditQueryRequestBuilder extends AbstractRequestBuilder {

	private final String bizType;

	private final String subBizType;

	public OpenCreditQueryRequestBuilder(IEBRequestDataSource dataSource, String bizType, String subBizType) {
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
		OpenCreditQueryRequest request = new OpenCreditQueryRequest();
		request.setHeader(buildHeader());
		request.setBody(buildBody());
		return request;
	}

	/**
	 * Private, so subclasses cannot change the body shape; within the body only the batch sequence
	 * id varies between calls.
	 */
	private OpenCreditQueryBody buildBody() {
		OpenCreditQueryBody body = new OpenCreditQueryBody();
		body.setBatchSeqId(getDataSource().getBatchSeqId());
		body.setForceQuery("");
		return body;
	}

}
