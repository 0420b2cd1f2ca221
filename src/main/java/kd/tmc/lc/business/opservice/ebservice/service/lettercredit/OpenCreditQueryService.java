/*
 * Queries the bank for the online status of one letter-of-credit or arrival bill, given at
 * construction, and records the outcome on that bill through the IEBService callbacks.
 * getRequestBuilder builds the query from the bill. handleResultBody passes the response to the
 * arrival or open-credit helper, chosen by entity name. rollback and handleEBException write the
 * bank status fields back in a new transaction. An arrival bill whose operation type counts as
 * accept uses the accept-specific status and submit-time fields, and every other bill uses the
 * general ones. The ebResult field stays null until one of these three callbacks runs.
 */
package kd.tmc.lc.business.opservice.ebservice.service.lettercredit;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.lc.business.opservice.ebservice.request.OpenCreditQueryRequestBuilder;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit.OpenCreditQueryDataSource;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class OpenCreditQueryService implements IEBService<EBResult> {
    /**
     * The bill is both the source of the request data and the object whose status fields the
     * callbacks set and save.
     */
    private final DynamicObject letterCreditBill;
    private EBResult ebResult;

    public OpenCreditQueryService(DynamicObject letterCreditBill) {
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
        // Clears the bank status and submit time so the bill no longer shows as submitted; the
        // ROLLBACK result carries the message and the bill id.
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ROLLBACK);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(this.letterCreditBill.getLong("id"));
        // requiresNew keeps this save in its own transaction, and try-with-resources closes the
        // handle.
        try (TXHandle h = TX.requiresNew()) {
            String entityName = letterCreditBill.getDynamicObjectType().getName();
            // Only an lc_arrival bill with an accept opetype takes the accept-prefixed fields; an
            // arrival with a payment opetype falls to the else branch and uses bebankstatus and
            // submittime.
            if("lc_arrival".equals(entityName) && ArrivalWayEnum.isAccept(letterCreditBill.getString("opetype"))) {
	        	letterCreditBill.set("acceptbebankstatus", null);
	            letterCreditBill.set("acceptsubmittime", null);
            }else {
	            letterCreditBill.set("bebankstatus", null);
	            letterCreditBill.set("submittime", null);
            }
            SaveServiceHelper.save(new DynamicObject[]{this.letterCreditBill});
        }
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        // Unlike rollback, which clears the fields, this path marks the bill NC and stamps the
        // current time, so a failed request leaves a status and timestamp behind.
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.ERROR);
        this.ebResult.setErrMsg(errMsg);
        this.ebResult.setBankBillId(this.letterCreditBill.getLong("id"));
        try (TXHandle h = TX.requiresNew()) {
            String entityName = letterCreditBill.getDynamicObjectType().getName();
            if("lc_arrival".equals(entityName) && ArrivalWayEnum.isAccept(letterCreditBill.getString("opetype"))) {
	        	letterCreditBill.set("acceptbebankstatus", BeBillStatusEnum.NC.getValue());
	            letterCreditBill.set("acceptsubmittime", new Date());
            }else {
	            letterCreditBill.set("bebankstatus", BeBillStatusEnum.NC.getValue());
	            letterCreditBill.set("submittime", new Date());
            }
            SaveServiceHelper.save(new DynamicObject[]{this.letterCreditBill});
        }
    }

    @Override
    public void handleResultBody(String resultBody) {
        // Arrival bills also pass the sub-business type from getSubBizType; other bills go to the
        // open-credit handler, which takes no sub-type.
        if("lc_arrival".equals(this.getEntityName())) {
        	OnlineServiceHelper.dealOnlineArrival(resultBody, this.letterCreditBill, getSubBizType());
        }else {
        	OnlineServiceHelper.dealOnlineOpenCredit(resultBody, this.letterCreditBill);
        }
        
        // The SUCCESS result sets no bill id or message, unlike the ERROR and ROLLBACK results.
        this.ebResult = new EBResult();
        this.ebResult.setStatusCode(EBResultStatusCode.SUCCESS);
    }

    @Override
    public IEBRequestBuilder getRequestBuilder() {
        OpenCreditQueryDataSource creditQueryDataSource = new OpenCreditQueryDataSource(letterCreditBill);
        // The same key is passed for both builder arguments.
        return new OpenCreditQueryRequestBuilder(creditQueryDataSource, EBOnlineServiceFactory.LCOPEN_CREDIT_QUERY_KEY, EBOnlineServiceFactory.LCOPEN_CREDIT_QUERY_KEY);
    }

    @Override
    public String getEntityName() {
        return this.letterCreditBill.getDataEntityType().getName();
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
    public EBResult getEBResult() {
        return this.ebResult;
    }
    
    @Override
    public Long getBankCateId() {
    	// Arrival bills reach the bank category through arrivalbank and other bills through bank;
    	// a missing bank or bank_cate yields 0L rather than null.
    	if("lc_arrival".equals(this.getEntityName())) {
    		return Optional.ofNullable(this.letterCreditBill.getDynamicObject("arrivalbank"))
                    .map(dy -> dy.getDynamicObject("bank_cate")).map(dy -> dy.getLong("id")).orElse(0L);
    	}else {
    		return Optional.ofNullable(this.letterCreditBill.getDynamicObject("bank"))
                    .map(dy -> dy.getDynamicObject("bank_cate")).map(dy -> dy.getLong("id")).orElse(0L);
    	}
    }
    
	// Maps the arrival operation type to the sub-business type sent to the bank; empty for non-arrival bills.
	private String getSubBizType() {
		if(!"lc_arrival".equals(this.getEntityName())) {
			return "";
		}
		String opeType = this.letterCreditBill.getString("opetype");
		// Refuse is the fallback, so any opetype that is neither accept nor payment, including
		// null, is sent as refuse.
		String subBizType = EBOnlineServiceFactory.LCREFUSE_CREDIT;
		if(ArrivalWayEnum.isAccept(opeType)) {
			subBizType = EBOnlineServiceFactory.LCACEPT_CREDIT;
		}else if(ArrivalWayEnum.isPayment(opeType)) {
			subBizType = EBOnlineServiceFactory.LCPAYMENT_CREDIT;
		}
		return subBizType;
	}
}
