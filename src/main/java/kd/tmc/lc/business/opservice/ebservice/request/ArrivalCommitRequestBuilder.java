/*
 * Builds an arrival commit request as an OpenCreditRequest. The header is built first, then a body
 * holding the data source's batch ids, its detail list, the row count and the summed busAmt total.
 */
package kd.tmc.lc.business.opservice.ebservice.request;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditRequest;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.lettercredit.OpenCreditRequestDetail;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;

public class ArrivalCommitRequestBuilder extends AbstractRequestBuilder {

	private final String bizType;

	private final String subBizType;

	public ArrivalCommitRequestBuilder(IEBRequestDataSource dataSource, String bizType, String subBizType) {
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
		OpenCreditRequest letterCreditRequest = new OpenCreditRequest();
		letterCreditRequest.setHeader(buildHeader());
		letterCreditRequest.setBody(buildBody());
		return letterCreditRequest;
	}

	/**
	 * getDetail must return a non-null list. An empty list gives count 0 and total "0.00". Count
	 * and total are computed from the same list that is attached as details, so they describe the
	 * rows passed.
	 */
	protected OpenCreditRequestBody buildBody(){
		OpenCreditRequestBody body = new OpenCreditRequestBody();
		IEBRequestDataSource dataSource = getDataSource();
		body.setBatchSeqID(dataSource.getBatchSeqId());
		body.setBatchBizNo(dataSource.getBatchBizNo());
		List<OpenCreditRequestDetail> detailList = dataSource.getDetail();
		body.setTotalCount(detailList.size());
		// Sums each row's busAmt at full precision, so only the final total is truncated.
		BigDecimal totalAmt = detailList.stream().map(r->new BigDecimal(r.getBusAmt())).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Rounding down truncates: 1.239 plus 2 is sent as "3.23".
		body.setTotalAmount(totalAmt.setScale(2,RoundingMode.DOWN).toString());
		body.setDetails(detailList);
		return body;
	}
}
