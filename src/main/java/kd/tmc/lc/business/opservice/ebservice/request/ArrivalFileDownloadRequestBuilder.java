/*
 * Builds an arrival file download request. The header is the shared one plus business types and
 * operator. The body holds the batch sequence id and a file list parsed from the data source's
 * extra data.
 */
package kd.tmc.lc.business.opservice.ebservice.request;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.tmc.fbp.webapi.ebentity.EBHeader;
import kd.tmc.fbp.webapi.ebentity.EBRequest;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.ArrivalFileDownloadBody;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.ArrivalFileDownloadRequest;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.FileListDetail;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;

public class ArrivalFileDownloadRequestBuilder extends AbstractRequestBuilder {

	private final String bizType;

	private final String subBizType;

	public ArrivalFileDownloadRequestBuilder(IEBRequestDataSource dataSource, String bizType, String subBizType) {
		super(dataSource);
		this.bizType = bizType;
		this.subBizType = subBizType;
	}

	@Override
	public EBRequest buildRequest() {
		ArrivalFileDownloadRequest request = new ArrivalFileDownloadRequest();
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

	protected ArrivalFileDownloadBody buildBody(){
		ArrivalFileDownloadBody body = new ArrivalFileDownloadBody();
		IEBRequestDataSource dataSource = getDataSource();
		body.setBatchSeqId(dataSource.getBatchSeqId());
		// getExtData must hold JSON array text whose elements map to FileListDetail fields;
		// fastjson fails on malformed text.
		body.setFileList(JSONArray.parseArray(dataSource.getExtData(), FileListDetail.class));
		return body;
	}
}
