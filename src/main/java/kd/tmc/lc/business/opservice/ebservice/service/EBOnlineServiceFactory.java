/*
 * Maps a business key to a new bank-enterprise service object bound to either a bill or a
 * parameter map. The lookups are split by result type: sync-status services for submitting and
 * downloading, paged-query services driven by a parameter map, and a status-query service for an
 * opened letter of credit. Each call builds a fresh service around the input it is given. A key
 * that a lookup does not handle yields null, so callers must check the result before running it.
 */
package kd.tmc.lc.business.opservice.ebservice.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResult;
import kd.tmc.fbp.service.ebservice.data.PageQueryCreditResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.lc.business.opservice.ebservice.service.arrival.AceptCreditService;
import kd.tmc.lc.business.opservice.ebservice.service.arrival.ArrivalFileDownloadService;
import kd.tmc.lc.business.opservice.ebservice.service.arrival.PaymentCreditService;
import kd.tmc.lc.business.opservice.ebservice.service.arrival.QueryCreditReceivedService;
import kd.tmc.lc.business.opservice.ebservice.service.arrival.RefuseCreditService;
import kd.tmc.lc.business.opservice.ebservice.service.lettercredit.OpenCreditQueryService;
import kd.tmc.lc.business.opservice.ebservice.service.lettercredit.OpenCreditService;
import kd.tmc.lc.business.opservice.ebservice.service.lettercredit.QueryCreditService;

/**
 * 信用证电银服务工厂
 */
public class EBOnlineServiceFactory {
	
	// 信用证开证
	public static final String LCOPEN_CREDIT_KEY = "openCredit"; 
	// 信用证开证状态查询
	public static final String LCOPEN_CREDIT_QUERY_KEY = "openCreditQuery";
	// 信用证开证分页查询
	public static final String LCQUERY_CREDIT_KEY = "queryCredit";
	// 信用证开证到证分页查询
	public static final String LCQUERY_CREDIT_RECEIVED = "queryCreditReceived";
	
	// 信用证承兑申请
	public static final String LCACEPT_CREDIT = "aceptCredit";
	// 信用证付款申请
	public static final String LCPAYMENT_CREDIT = "paymentCredit";
	// 信用证拒付申请
	public static final String LCREFUSE_CREDIT = "refuseCredit";
	
	// 到证影像下载
	public static final String ARRIVAL_DOWNLOADFILE = "downloadBankFile";
	
	/**
	 * The switch covers five keys: open, accept, payment, refuse and image download. Any other
	 * key, including openCreditQuery or queryCredit, falls through and returns null. A null key
	 * throws NullPointerException, because a switch on a String dereferences it. For example,
	 * "aceptCredit" yields an AceptCreditService wrapping businessBill.
	 */
	public static IEBService<SyncStatusResult> getOnlineService(String businessKey, DynamicObject businessBill){
		IEBService<SyncStatusResult> onlineService = null;
		switch(businessKey){
			case LCOPEN_CREDIT_KEY:
				onlineService = new OpenCreditService(businessBill);
				break;
			case LCACEPT_CREDIT:
				onlineService = new AceptCreditService(businessBill);
				break;
			case LCPAYMENT_CREDIT:
				onlineService = new PaymentCreditService(businessBill);
				break;
			case LCREFUSE_CREDIT:
				onlineService = new RefuseCreditService(businessBill);
				break;
			case ARRIVAL_DOWNLOADFILE:
				onlineService = new ArrivalFileDownloadService(businessBill);
				break;
		}
		return onlineService;
	}
	
	/**
	 * The key is compared by calling equals on the constant, so a null or unknown key returns null
	 * instead of throwing. The map is handed unchanged to the chosen query service's constructor.
	 */
	public static IEBService<PageQueryCreditResult> getOnlineService(String businessKey, Map paraMap){
		IEBService<PageQueryCreditResult> onlineService = null;
		if(LCQUERY_CREDIT_KEY.equals(businessKey)){
			onlineService = new QueryCreditService(paraMap);
		}else if (LCQUERY_CREDIT_RECEIVED.equals(businessKey)) {
			onlineService = new QueryCreditReceivedService(paraMap);
		}
		return onlineService;
	}
	
	/**
	 * Only openCreditQuery produces a service here; any other key returns null.
	 */
	public static IEBService<EBResult> getQueryService(String businessKey, DynamicObject businessBill){
		IEBService<EBResult> onlineService = null;
		if(LCOPEN_CREDIT_QUERY_KEY.equals(businessKey)){
			onlineService = new OpenCreditQueryService(businessBill);
		}
		return onlineService;
	}
	
	public static IEBService<EBResult> getUpdateStatusService(String businessKey, String reason, DynamicObject businessBill){
		return null;
	}
	
}
