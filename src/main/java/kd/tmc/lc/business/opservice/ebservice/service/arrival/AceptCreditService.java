/*
 * Acceptance variant of the arrival commit service, keyed aceptCredit, that keeps its bank status
 * and submit time in the accept-specific fields.
 */
package kd.tmc.lc.business.opservice.ebservice.service.arrival;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

public class AceptCreditService extends AbstractArrivalCommitService {

	public AceptCreditService(DynamicObject arrival) {
		super(arrival);
	}

	@Override
	protected String getSubBizType() {
		return EBOnlineServiceFactory.LCACEPT_CREDIT;
	}

	@Override
	protected void dealRollBack(DynamicObject arrival) {
		// Clearing both fields returns the acceptance to its not-yet-submitted state.
		arrival.set("acceptbebankstatus", null);
		arrival.set("acceptsubmittime", null);
	}

	@Override
	protected void dealException(DynamicObject arrival) {
		// Marks the acceptance with the NC status and stamps it with the current time.
		arrival.set("acceptbebankstatus", BeBillStatusEnum.NC.getValue());
		arrival.set("acceptsubmittime", new Date());
	}

}
