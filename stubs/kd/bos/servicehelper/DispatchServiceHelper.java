// Stand-in for the platform's cross-application service call; serves the surety ledger's links (tmc/fbd/suretyService).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Db;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String service = cloudId + "/" + appId + "/" + serviceName + "." + methodName;
        Db.ensure("create table if not exists t_host_suretylink (fbillentity varchar(100), fbillid bigint, fsuretybillid bigint)");
        switch (service) {
            case "tmc/fbd/suretyService.generate":
                return generate((DynamicObject[]) params[0], (String) params[1]);
            case "tmc/fbd/suretyService.cancelLink":
                return cancelLink((DynamicObject[]) params[0]);
            // Only the two surety calls are served and any other service throws, whereas the
            // platform dispatches to whatever service the named app registers.
            default:
                throw new KDBizException("Unknown service " + service);
        }
    }

    /** Links each bill to the surety bills of its surety entry rows. */
    private static int generate(DynamicObject[] bills, String entity) {
        int count = 0;
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_surety")) {
                DynamicObject suretyBill = row.getDynamicObject("suretybill");
                if (suretyBill != null) {
                    count += Db.update("insert into t_host_suretylink values (?, ?, ?)", entity, bill.getPkValue(), suretyBill.getPkValue());
                }
            }
        }
        return count;
    }

    private static int cancelLink(DynamicObject[] bills) {
        int count = 0;
        for (DynamicObject bill : bills) {
            count += Db.update("delete from t_host_suretylink where fbillentity = ? and fbillid = ?", bill.getDataEntityType().getName(), bill.getPkValue());
        }
        return count;
    }
}
