/*
 * Supplies the request data for querying received letter-of-credit documents, built from a map of
 * query conditions that callers can read back through getQueryArrival. The account and currency
 * both come from the direct-connection setting found for that map; the currency is the default
 * account's default currency rather than anything in the map. Details, update body, batch business
 * number and extra data are null.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class QueryCreditReceivedDataSource implements IEBRequestDataSource {

    private final Map queryArrival;

    public QueryCreditReceivedDataSource(Map queryArrival) {
        this.queryArrival = queryArrival;
    }

    public Map getQueryArrival(){
        return this.queryArrival;
    }

    @Override
    public List getDetail() {
        return null;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        return null;
    }

    @Override
    public String getAcctNo() {
        DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(this.queryArrival);
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getCurrency() {
        // This repeats the setting lookup made by getAcctNo. It returns an empty string when the
        // setting, account or currency is missing.
        DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(this.queryArrival);
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount"))
                .map(r -> r.getDynamicObject("defaultcurrency"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getBatchSeqId() {
        // A random UUID is produced on each call, so the batch sequence id differs between calls.
        return UUID.randomUUID().toString();
    }

    @Override
    public String getBatchBizNo() {
        return null;
    }

    @Override
    public String getExtData() {
        return null;
    }

}
