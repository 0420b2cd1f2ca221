/*
 * Submits payment information of arrival bills by giving the payment commit type to the shared
 * base commit service.
 */
package kd.tmc.lc.business.opservice.arrival;

import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

/**
 * 到单-提交付款信息
 */
public class ArrivalCommitPayService extends AbstractArrivalCommitBeService {

    @Override
    protected String getCommitBeType() {
        return EBOnlineServiceFactory.LCPAYMENT_CREDIT;
    }
}
