// Stand-in for the treasury framework's guarantee-use ledger: the guarantee contracts each bill uses, in its own table.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Db;

public class GuaranteeUseHelper {
    private static void table() {
        Db.ensure("create table if not exists t_fbp_guaranteeuse (fbilltype varchar(100), fbillid bigint, fgcontractid bigint, "
                + "famount decimal(23,4), fcurrencyid bigint, fconfirmed char(1))");
    }

    // One unconfirmed use per guarantee row (entry_gcontract) of each bill, replacing the bill's earlier uses.
    public static void saveGuaranteeUse(DynamicObject[] bizBills, String[] extra) {
        table();
        for (DynamicObject bill : bizBills) {
            Db.update("delete from t_fbp_guaranteeuse where fbilltype = ? and fbillid = ?", bill.getDataEntityType().getName(),
                    bill.getLong("id"));
            for (DynamicObject row : bill.getDynamicObjectCollection("entry_gcontract")) {
                if (row.getLong("gcontract") != 0) {
                    Db.update("insert into t_fbp_guaranteeuse values (?, ?, ?, ?, ?, '0')", bill.getDataEntityType().getName(),
                            bill.getLong("id"), row.getLong("gcontract"), row.getBigDecimal("gamount"),
                            row.getLong("gcontractcurrency"));
                }
            }
        }
    }

    public static void confirmGuaranteeUse(DynamicObject[] bizBills) {
        table();
        for (DynamicObject bill : bizBills) {
            Db.update("update t_fbp_guaranteeuse set fconfirmed = '1' where fbilltype = ? and fbillid = ?",
                    bill.getDataEntityType().getName(), bill.getLong("id"));
        }
    }

    public static void cancelGuaranteeUse(List<Long> bizBillIds) {
        table();
        for (Long id : bizBillIds) {
            Db.update("delete from t_fbp_guaranteeuse where fbillid = ?", id);
        }
    }
}
