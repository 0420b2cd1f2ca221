/*
 * Submits an open-credit request to the bank for one letter-of-credit bill and records the outcome
 * on that bill through the IEBService callbacks. getRequestBuilder builds the request from the
 * bill. handleResultBody passes the response to the shared open-credit helper and marks success.
 * rollback clears the bill's bank status and submit time. handleEBException logs the failure, then
 * sets the status to NC with the current time. Both status writes save in a new transaction, and
 * ebResult stays null until one of those three callbacks runs.
 */
package kd.tmc.lc.business.opservice.ebservice.service.lettercredit;

import java.util.Collections;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.builder.PayTraceLogBankBillBuilder;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;
import kd.tmc.fbp.common.log.enums.PayTraceLogStepEmum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.lc.business.opservice.ebservice.request.OpenCreditRequestBuilder;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit.OpenCreditDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class OpenCreditService implements IEBService<SyncStatusResult> {
    private final DynamicObject letterCreditBill;
    /**
     * Holds a SyncStatusResult rather than a plain EBResult; only the callbacks below assign it.
     */
    private SyncStatusResult ebResult;
    /**
     * A single static logger shared by all instances and used only on the exception path.
     */
    private static final PayLogger traceLogger = PayLogger.create(OpenCreditService.class);

    public OpenCreditService(DynamicObject letterCreditBill) {
        this.letterCreditBill = letterCreditBill;
    }

    public DynamicObject getLetterCreditBill() {
        return this.letterCreditBill;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        // The ROLLBACK result carries the message and bill id, and the bill's status and submit
        // time are cleared so it no longer reads as submitted.
        this.ebResult = new SyncStatusResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(this.letterCreditBill.getLong("id"));
        // requiresNew gives this save its own transaction, which the try-with-resources block
        // closes.
        try (TXHandle h = TX.requiresNew()){
            this.letterCreditBill.set("bebankstatus", null);
            this.letterCreditBill.set("submittime", null);
            SaveServiceHelper.save(new DynamicObject[]{this.letterCreditBill});
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Unlike the query service, there is no arrival branch: every response goes to the
        // open-credit helper.
        OnlineServiceHelper.dealOnlineOpenCredit(resultBody, this.letterCreditBill);
        this.ebResult = new SyncStatusResult();
        this.ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Writes an INFO trace under the PAY step with the response body and exception before any
        // state changes, so the entry is logged even if the save below throws.
        traceLogger.logBatch((new PayTraceLogBankBillBuilder(Collections.singletonList(this.getLetterCreditBill()), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.PAY.getValue(), "Deal Exception Message", resultBody,e)).build());
        this.ebResult = new SyncStatusResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ERROR);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(this.letterCreditBill.getLong("id"));
        try (TXHandle h = TX.requiresNew()){
            // NC plus the current time marks a request that ended in error, in contrast to
            // rollback, which clears both fields.
            this.letterCreditBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
            this.letterCreditBill.set("submittime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{this.letterCreditBill});
        }
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        OpenCreditDataSource openCreditDataSource = new OpenCreditDataSource(this.letterCreditBill);
        // The same key is passed for both builder arguments.
        return new OpenCreditRequestBuilder(openCreditDataSource, EBOnlineServiceFactory.LCOPEN_CREDIT_KEY, EBOnlineServiceFactory.LCOPEN_CREDIT_KEY);
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        BankLogInfo logInfo = new BankLogInfo();
        logInfo.setSourceId(this.letterCreditBill.getLong("id"));
        logInfo.setBillNo(this.letterCreditBill.getString("billno"));
        logInfo.setEntityName(getEntityName());
        // Requires org to be set on the bill; its primary key is cast to Long.
        logInfo.setOrgid((Long)this.letterCreditBill.getDynamicObject("org").getPkValue());
        return logInfo;
    }

    @Override
    public SyncStatusResult getEBResult() {
        return this.ebResult;
    }
    
    @Override
    public Long getBankCateId() {
    	// Returns 0L rather than null when the bill has no bank or the bank has no bank_cate.
    	return Optional.ofNullable(this.letterCreditBill.getDynamicObject("bank"))
                .map(dy -> dy.getDynamicObject("bank_cate")).map(dy -> dy.getLong("id")).orElse(0L);
    }

	@Override
	public String getEntityName() {
		return this.letterCreditBill.getDataEntityType().getName();
	}
}
