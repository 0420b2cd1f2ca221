// Stand-in for the framework's bank-link request builder.
package kd.tmc.fbp.service.ebservice.request;

import kd.tmc.fbp.webapi.ebentity.EBRequest;

public interface IEBRequestBuilder {
    EBRequest buildRequest();
}
