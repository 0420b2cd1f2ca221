/*
 * Supplies header data for querying a letter-of-credit or arrival request, where no detail rows,
 * status body or extra data are sent (each getter returns null). The wrapped bill's entity type
 * name decides the path. For lc_arrival, the direct-connection setting and batch sequence id come
 * from the arrival-specific OnlineServiceHelper methods; otherwise they come from the
 * letter-of-credit helper and the bill's primary key.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class OpenCreditQueryDataSource implements IEBRequestDataSource {

    private final DynamicObject letterCredit;

    public OpenCreditQueryDataSource(DynamicObject letterCredit) {
        this.letterCredit = letterCredit;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        String entityName = this.letterCredit.getDynamicObjectType().getName();
        DynamicObject directConnSet;
        // Arrival bills resolve their connection setting through a separate helper, and any other
        // entity type is handled as a letter of credit. The account number is empty when no
        // setting or default account is found.
        if("lc_arrival".equals(entityName)) {
            directConnSet = OnlineServiceHelper.getDirectConnSetForArrival(this.letterCredit); //直联设置
        } else{
            directConnSet = OnlineServiceHelper.getDirectConnSet(this.letterCredit); //直联设置
        }
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getCurrency() {
        return Optional.ofNullable(letterCredit.getDynamicObject("currency")).map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getBatchSeqId() {
        String entityName = this.letterCredit.getDynamicObjectType().getName();
        // For arrival bills, the batch id is looked up through
        // OnlineServiceHelper.getCommitBatchSeqId instead of being taken from the bill's key.
        if("lc_arrival".equals(entityName)) {
            return OnlineServiceHelper.getCommitBatchSeqId(this.letterCredit);
        }
        return letterCredit.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return this.letterCredit.getString("billno");
    }

    @Override
    public String getExtData() {
        return null;
    }

    @Override
    public List getDetail() {
        return null;
    }
}
