/*
 * Supplies the pieces a bank request is built from: detail rows, status update body, account,
 * currency, batch identifiers and extra data.
 */
package kd.tmc.lc.business.opservice.ebservice.request.datasource;

import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

public interface IEBRequestDataSource<T> {

    List<T> getDetail();

    PayStatusBody getUpdateBody();

    String getAcctNo();
    String getCurrency();

    String getBatchSeqId();
    String getBatchBizNo();
    String getExtData();
}
