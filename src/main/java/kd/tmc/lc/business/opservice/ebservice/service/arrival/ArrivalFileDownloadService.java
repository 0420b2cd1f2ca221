/*
 * Requests an arrival record's image files from the bank-enterprise channel and records the
 * outcome on that record. When a response arrives, the file list is parsed, stored as JSON in
 * filelistres_tag, and filestatus is set to success. On rollback or error, filestatus is cleared,
 * and the failure code, message and record id go into the shared SyncStatusResult. Every save runs
 * in a new transaction. Unlike the commit services, the bank category is taken directly from
 * banktype.
 */
package kd.tmc.lc.business.opservice.ebservice.service.arrival;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.ArrivalFileDownloadResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.arrival.FileListResponseDetail;
import kd.tmc.lc.business.opservice.ebservice.request.ArrivalFileDownloadRequestBuilder;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival.ArrivalFileDownloadDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.enums.FileDownloadStatusEnum;

/**
 * 银企 - 到证影像下载
 */
public class ArrivalFileDownloadService implements IEBService<SyncStatusResult> {

	private final DynamicObject arrOnline;
	/**
	 * Created once and filled in by whichever callback runs; getEBResult returns this same
	 * instance.
	 */
	private SyncStatusResult ebResult;
	
	public ArrivalFileDownloadService(DynamicObject arrOnline) {
		this.arrOnline = arrOnline;
		this.ebResult = new SyncStatusResult();
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public void beforeRequest() {
	}
	
	@Override
	public void rollback(String errMsg, Exception ex) {
		dealFailCase(EBResultStatusCode.ROLLBACK, errMsg);
	}
	
	@Override
	public void handleEBException(String resultBody, String errMsg, Exception ex) {
		dealFailCase(EBResultStatusCode.ERROR, errMsg);
	}
	
	@Override
	public void handleResultBody(String resultBody) {
		// The response body is deserialized with fastjson into the download response bean.
		ArrivalFileDownloadResponseBody responseBody = JSON.parseObject(resultBody, ArrivalFileDownloadResponseBody.class);

		List<FileListResponseDetail> fileList = responseBody.getFileList();
		// A null or empty list throws before anything is written, so filestatus and the result
		// code are not touched on this path.
		if (EmptyUtil.isEmpty(fileList)) {
			throw new KDBizException(ResManager.loadKDString("银企返回文件列表为空！详情请查看同步日志。", "ArrivalFileDownloadService_1", "tmc-lc-business", new Object[0]));
		}
		// The whole file list is kept as one JSON string on the record.
		this.arrOnline.set("filelistres_tag", SerializationUtils.toJsonString(fileList));
		this.arrOnline.set("filestatus", FileDownloadStatusEnum.SUCCESS.getValue());
		
		// The save happens before SUCCESS is set, so if the save fails, the exception propagates
		// and the result is not marked successful.
		try(TXHandle tx = TX.requiresNew()) {
			SaveServiceHelper.save(new DynamicObject[]{ arrOnline });
		}
		this.ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
	}

	@Override
	public IEBRequestBuilder getRequestBuilder() {
		ArrivalFileDownloadDataSource fileDownloadDataSource = new ArrivalFileDownloadDataSource(arrOnline);
		// The download key is passed both as the business key and as the sub-business type.
		return new ArrivalFileDownloadRequestBuilder(fileDownloadDataSource,
				EBOnlineServiceFactory.ARRIVAL_DOWNLOADFILE,
				EBOnlineServiceFactory.ARRIVAL_DOWNLOADFILE);
	}

	@Override
	public String getEntityName() {
		return arrOnline.getDynamicObjectType().getName();
	}

	@Override
	public BankLogInfo getBankLogInfo() {
		BankLogInfo logInfo = new BankLogInfo();
		logInfo.setSourceId(this.arrOnline.getLong("id"));
		logInfo.setBillNo(this.arrOnline.getString("billno"));
		logInfo.setEntityName(getEntityName());
		// The cast requires that org is set and that its primary key is a Long.
		logInfo.setOrgid((Long)this.arrOnline.getDynamicObject("org").getPkValue());
		return logInfo;
	}

	@Override
	public SyncStatusResult getEBResult() {
		return ebResult;
	}

	@Override
	public Long getBankCateId() {
		// Uses the id of banktype itself, or 0 when banktype is absent.
		return Optional.ofNullable(arrOnline.getDynamicObject("banktype"))
				.map(r -> r.getLong("id"))
				.orElse(0L);
	}

	/**
	 * Shared by rollback and handleEBException; the two paths differ only in the status code.
	 * Clearing filestatus and saving in a new transaction keeps the reset even if the outer
	 * transaction is rolled back.
	 */
	private void dealFailCase(EBResultStatusCode code, String errMsg) {
		this.ebResult.setStatusCode(code);
		this.ebResult.setErrMsg(errMsg);
		this.ebResult.setBankBillId(arrOnline.getLong("id"));

		try(TXHandle tx = TX.requiresNew()) {
			this.arrOnline.set("filestatus", null);
			SaveServiceHelper.save(new DynamicObject[]{ arrOnline });
		}
	}
}
