/*
 * Payment variant of the arrival commit service, keyed paymentCredit, that keeps its bank status
 * and submit time in the general bebankstatus and submittime fields.
 */
package kd.tmc.lc.business.opservice.ebservice.service.arrival;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

public class PaymentCreditService extends AbstractArrivalCommitService {

	public PaymentCreditService(DynamicObject arrival) {
		super(arrival);
	}

	@Override
	protected String getSubBizType() {
		return EBOnlineServiceFactory.LCPAYMENT_CREDIT;
	}

	@Override
	protected void dealRollBack(DynamicObject arrival) {
		// Clearing both fields returns the payment to its not-yet-submitted state.
		arrival.set("bebankstatus", null);
		arrival.set("submittime", null);
	}

	@Override
	protected void dealException(DynamicObject arrival) {
		// Marks the payment with the NC status and stamps it with the current time.
		arrival.set("bebankstatus", BeBillStatusEnum.NC.getValue());
		arrival.set("submittime", new Date());
	}

}
