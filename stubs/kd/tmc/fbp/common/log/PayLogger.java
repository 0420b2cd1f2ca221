// Stand-in for the treasury framework's trace logger: trace records go to the platform log.
package kd.tmc.fbp.common.log;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PayLogger {
    private final Log log;

    private PayLogger(Class<?> owner) {
        this.log = LogFactory.getLog(owner);
    }

    public static PayLogger create(Class<?> owner) {
        return new PayLogger(owner);
    }

    public void logBatch(List<String> logs) {
        logs.forEach(log::info);
    }
}
