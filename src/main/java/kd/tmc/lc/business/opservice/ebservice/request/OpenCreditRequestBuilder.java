/*
 * Builds an open credit request. The header carries business types and operator; the body holds
 * batch ids, the data source's detail rows, their count and the total of their amount fields.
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

public class OpenCreditRequestBuilder extends AbstractRequestBuilder {

	private final String bizType;

	private final String subBizType;

	public OpenCreditRequestBuilder(IEBRequestDataSource dataSource, String bizType, String subBizType) {
		super(dataSource);
		this.bizType = bizType;
		this.subBizType = subBizType;
	}

	@Override
	public EBRequest buildRequest() {
		OpenCreditRequest letterCreditRequest = new OpenCreditRequest();
		letterCreditRequest.setHeader(buildHeader());
		letterCreditRequest.setBody(buildBody());
		return letterCreditRequest;
	}

	@Override
	protected EBHeader buildHeader() {
		EBHeader header = super.buildHeader();
		header.setBizType(bizType);
		header.setSubBizType(subBizType);
		header.setOperatorId(RequestContext.get().getUserId());
		return header;
	}

	/**
	 * Count and total come from the same list that is later attached as details. An empty list
	 * gives 0 and "0.00"; a null list fails at size().
	 */
	protected OpenCreditRequestBody buildBody(){
		OpenCreditRequestBody body = new OpenCreditRequestBody();
		IEBRequestDataSource dataSource = getDataSource();
		body.setBatchSeqID(dataSource.getBatchSeqId());
		body.setBatchBizNo(dataSource.getBatchBizNo());
		List<OpenCreditRequestDetail> detailList = dataSource.getDetail();
		body.setTotalCount(detailList.size());
		// Reads amount, not busAmt, from each row, and adds the values exactly as BigDecimal
		// before the single truncation below.
		BigDecimal totalAmt = detailList.stream().map(r->new BigDecimal(r.getAmount())).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Rounding down goes toward zero: 100.129 plus 0.5 is sent as "100.62".
		body.setTotalAmount(totalAmt.setScale(2,RoundingMode.DOWN).toString());
		body.setDetails(detailList);
		return body;
	}

}
