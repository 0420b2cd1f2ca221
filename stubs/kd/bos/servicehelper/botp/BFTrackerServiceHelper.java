// Stand-in for the platform's bill-link tracker query: the downstream bills of source bills.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import kd.bos.host.Links;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcIds) {
        return Links.targets(srcEntity, srcIds);
    }
}
