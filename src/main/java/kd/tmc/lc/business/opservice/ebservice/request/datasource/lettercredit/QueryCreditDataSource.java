/*
 * Supplies header data for a letter-of-credit query built from a plain Map rather than a bill.
 * Account and currency both come from the default account of the direct-connection setting that
 * OnlineServiceHelper resolves from the map, and each getter resolves it anew. No detail, status
 * body, business number or extra data is sent.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource.lettercredit;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.lc.common.helper.OnlineServiceHelper;

public class QueryCreditDataSource implements IEBRequestDataSource {

    /**
     * The query parameters passed in, exposed unchanged through getQueryCredit.
     */
    private final Map queryCredit;

    public QueryCreditDataSource(Map queryCredit) {
        this.queryCredit = queryCredit;
    }

    public Map getQueryCredit() {
        return this.queryCredit;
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
        DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(this.queryCredit); //直联设置
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount")).map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getCurrency() {
        // The currency is the default account's default currency, and is empty when any link in
        // that chain is missing.
        DynamicObject directConnSet = OnlineServiceHelper.getDirectConnSet(this.queryCredit); //直联设置
        return Optional.ofNullable(directConnSet)
                .map(r -> r.getDynamicObject("defaultaccount"))
                .map(r -> r.getDynamicObject("defaultcurrency"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getBatchSeqId() {
        // A new random UUID is produced on every call, so repeated calls give different batch ids.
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
