// Stand-in for the framework's bank-link executor.
package kd.tmc.fbp.service.ebservice.service;

public interface IEBServiceExecutor {
    <T> T execute(IEBService<T> service);
}
