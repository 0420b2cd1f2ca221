// Stand-in for the framework's bank-link service (one bill or one page per service).
package kd.tmc.fbp.service.ebservice.service;

import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;

public interface IEBService<T> {
    boolean validate();

    void beforeRequest();

    IEBRequestBuilder getRequestBuilder();

    void handleResultBody(String resultBody);

    void handleEBException(String resultBody, String errMsg, Exception e);

    void rollback(String errMsg, Exception e);

    T getEBResult();

    BankLogInfo getBankLogInfo();

    Long getBankCateId();

    String getEntityName();
}
