/*
 * Commits a letter-of-credit arrival under the refuse-credit sub business type. A rollback clears
 * bank status and submit time, and an exception marks status NC and stamps the current time as the
 * submit time.
 */
package kd.tmc.lc.business.opservice.ebservice.service.arrival;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

public class RefuseCreditService extends AbstractArrivalCommitService{

    public RefuseCreditService(DynamicObject arrival) {
        super(arrival);
    }
    @Override
    protected String getSubBizType() {
        return EBOnlineServiceFactory.LCREFUSE_CREDIT;
    }

    @Override
    protected void dealRollBack(DynamicObject arrival) {
        // Clearing both fields puts the arrival back to having no bank submission.
        arrival.set("bebankstatus", null);
        arrival.set("submittime", null);
    }

    @Override
    protected void dealException(DynamicObject arrival) {
            arrival.set("bebankstatus", BeBillStatusEnum.NC.getValue());
            arrival.set("submittime", new Date());
    }
}
