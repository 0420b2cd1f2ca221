// Stand-in for the treasury framework's surety helper: whether a surety release already repays a bill.
package kd.tmc.fbp.common.helper;

import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class SuretyHelper {
    public static boolean alreadySuretyRepay(long billId, String entityName) {
        return Orm.exists("fbd_suretyreleasebill",
                new QFilter[]{new QFilter("repaybillid", "=", billId).and("repaybilltype", "=", entityName)});
    }
}
