/*
 * Submits refusal information of arrival bills by giving the refusal commit type to the shared
 * base commit service.
 */
package kd.tmc.lc.business.opservice.arrival;

import kd.tmc.lc.business.opservice.ebservice.service.EBOnlineServiceFactory;

/**
 * 到单-提交拒付信息
 */
public class ArrivalCommitProtestService extends AbstractArrivalCommitBeService {

    @Override
    protected String getCommitBeType() {
        return EBOnlineServiceFactory.LCREFUSE_CREDIT;
    }
}
