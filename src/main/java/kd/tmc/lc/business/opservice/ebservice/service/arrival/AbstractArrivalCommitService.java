/*
 * Base class for services that submit an accept, payment or refuse request for an arrival bill to
 * the bank-enterprise channel. It holds the bill and a single SyncStatusResult that the executor's
 * callbacks fill in. handleResultBody passes the response to OnlineServiceHelper and then marks
 * success. rollback and handleEBException record a status code, message and bill id, then let the
 * subclass reset or mark the bill's status fields and save the bill in a new transaction.
 * Subclasses supply the sub-business type, which is used both to build the request and to process
 * the response, plus the two field edits.
 */
package kd.tmc.lc.business.opservice.ebservice.service.arrival;

import java.util.Collections;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.builder.PayTraceLogBankBillBuilder;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;
import kd.tmc.fbp.common.log.enums.PayTraceLogStepEmum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.lc.business.opservice.ebservice.request.ArrivalCommitRequestBuilder;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival.ArrivalCommitDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.business.opservice.ebservice.service.lettercredit.OpenCreditService;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public abstract class AbstractArrivalCommitService implements IEBService<SyncStatusResult> {

	private final DynamicObject arrival;
	/**
	 * One result instance per service: each callback mutates it, and getEBResult returns that same
	 * object.
	 */
	private SyncStatusResult ebResult;
	/**
	 * Log entries from every subclass are recorded under OpenCreditService's class.
	 */
	private static final PayLogger traceLogger = PayLogger.create(OpenCreditService.class);

	public AbstractArrivalCommitService(DynamicObject arrival) {
		this.arrival = arrival;
		this.ebResult = new SyncStatusResult();
	}

	public DynamicObject getArrival() {
		return arrival;
	}

	@Override
	public boolean validate() {
		return true;
	}

	@Override
	public void beforeRequest() {
	}

	@Override
	public void handleResultBody(String resultBody) {
		// The sub-business type lets one helper process the accept, payment and refuse responses.
		// SUCCESS is set only after the helper returns, so if it throws, the status code is left
		// as it was.
		OnlineServiceHelper.dealOnlineArrival(resultBody, arrival, getSubBizType());
		this.ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
	}

	@Override
	public void rollback(String errMsg, Exception ex){
		this.ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
		this.ebResult.setErrMsg(errMsg);
		this.ebResult.setBankBillId(arrival.getLong("id"));
		// 恢复单据状态
		try(TXHandle tx = TX.requiresNew()) {
			// TX.requiresNew gives the restore and save their own transaction, so the reset bill
			// persists even when the surrounding transaction is rolled back.
			this.dealRollBack(arrival);
			SaveServiceHelper.save(new DynamicObject[]{ arrival });
		}
	}

	@Override
	public void handleEBException(String resultBody, String errMsg, Exception ex){
		// The raw response body and the exception are logged against the bill before the error is
		// recorded.
		traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(this.getArrival()),
				PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(),
				"Deal Exception Message",
				resultBody, ex).build());
		this.ebResult.setStatusCode(EBResultStatusCode.ERROR);
		this.ebResult.setErrMsg(errMsg);
		this.ebResult.setBankBillId(arrival.getLong("id"));
		// 状态修改为异常
		try(TXHandle tx = TX.requiresNew()) {
			// The subclass marks the bill as abnormal, and the bill is saved in its own
			// transaction for the same reason as in rollback.
			this.dealException(arrival);
			SaveServiceHelper.save(new DynamicObject[]{ arrival });
		}
	}

	@Override
	public IEBRequestBuilder getRequestBuilder() {
		ArrivalCommitDataSource dataSource = new ArrivalCommitDataSource(this.arrival, getSubBizType());
		// The builder always receives the open-credit key as its business key; the sub-business
		// type is what tells accept, payment and refuse apart.
		return new ArrivalCommitRequestBuilder(dataSource, EBOnlineServiceFactory.LCOPEN_CREDIT_KEY,
				getSubBizType());
	}

	@Override
	public String getEntityName() {
		return arrival.getDynamicObjectType().getName();
	}

	@Override
	public BankLogInfo getBankLogInfo() {
		BankLogInfo logInfo = new BankLogInfo();
		logInfo.setSourceId(this.arrival.getLong("id"));
		logInfo.setBillNo(this.arrival.getString("billno"));
		logInfo.setEntityName(getEntityName());
		// The cast requires that org is set and that its primary key is a Long.
		logInfo.setOrgid((Long)this.arrival.getDynamicObject("org").getPkValue());
		return logInfo;
	}

	@Override
	public SyncStatusResult getEBResult() {
		return ebResult;
	}

	@Override
	public Long getBankCateId() {
		// The category is read from arrivalbank and then bank_cate; if either is missing, the
		// method returns 0.
		return Optional.ofNullable(arrival.getDynamicObject("arrivalbank"))
				.map(r -> r.getDynamicObject("bank_cate"))
				.map(r -> r.getLong("id"))
				.orElse(0L);
	}

	protected abstract String getSubBizType();

	protected abstract void dealRollBack(DynamicObject arrival);

	protected abstract void dealException(DynamicObject arrival);
}
