/*
 * Supplies the request data for downloading an arrival's files from the bank. Only the account,
 * the currency and the file list tag, carried as extra data, are filled; there are no detail rows
 * and no update body. The account comes from the enabled direct-connection setting that matches
 * the record's org and bank type. Both batch ids are fresh random UUIDs on every call.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource.arrival;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;
import kd.tmc.lc.business.opservice.ebservice.request.datasource.IEBRequestDataSource;

public class ArrivalFileDownloadDataSource implements IEBRequestDataSource {

    private final DynamicObject arrOnline;

    public ArrivalFileDownloadDataSource(DynamicObject arrOnline) {
        this.arrOnline = arrOnline;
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
        DynamicObject directConnSet = getDirectConnSet(this.arrOnline);
        return Optional.ofNullable(directConnSet).map(r -> r.getDynamicObject("defaultaccount"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getCurrency() {
        return Optional.ofNullable(this.arrOnline.getDynamicObject("billcurrency"))
                .map(r -> r.getString("number")).orElse("");
    }

    @Override
    public String getBatchSeqId() {
        // A new UUID is produced on each call, so a caller needing a stable batch id must read it
        // once.
        return UUID.randomUUID().toString();
    }

    @Override
    public String getBatchBizNo() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getExtData() {
        return this.arrOnline.getString("filelist_tag");
    }

    private DynamicObject getDirectConnSet(DynamicObject arrOnline){
        // A missing org or bank type becomes id 0 in the filter instead of throwing.
        Long orgId = Optional.ofNullable(arrOnline.getDynamicObject("org")).map(r -> r.getLong("id")).orElse(0L);
        Long bankCateId = Optional.ofNullable(arrOnline.getDynamicObject("banktype")).map(r -> r.getLong("id")).orElse(0L);
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and(new QFilter("banktype", "=", bankCateId));
        qFilter.and(new QFilter("enable", "=", true));
        // Only defaultaccount is loaded. When no enabled setting matches, getAcctNo returns an
        // empty string.
        return TmcDataServiceHelper.loadSingleFromCache("lc_directconnset", "defaultaccount", new QFilter[]{qFilter});
    }

}
