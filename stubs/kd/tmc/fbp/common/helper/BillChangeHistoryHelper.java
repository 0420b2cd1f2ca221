// Stand-in for the treasury framework's bill change history: one record per change of a bill by a change apply, in its own table.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Db;

public class BillChangeHistoryHelper {
    // The latest change of the bill that this apply changed, when that latest change is this apply's; else null.
    public static DynamicObject getLastChangeHistoryByApplyId(Long applyId, String entityName) {
        List<Map<String, Object>> rows = Db.query("select h.fid, h.fbillid, h.fapplyid, h.fchangetime from t_fbp_billchangehistory h "
                + "where h.fentity = ? and h.fbillid in (select fbillid from t_fbp_billchangehistory where fentity = ? and fapplyid = ?) "
                + "order by h.fchangetime desc, h.fid desc", entityName, entityName, applyId);
        if (rows.isEmpty() || !applyId.equals(((Number) rows.get(0).get("fapplyid")).longValue())) {
            return null;
        }
        DynamicObjectType type = new DynamicObjectType("fbp_billchangehistory", "t_fbp_billchangehistory", new LocaleString("变更历史"));
        type.addProperty(new DynamicProperty("id", "id", null, "fid", null, null));
        type.addProperty(new DynamicProperty("billid", "long", null, "fbillid", null, null));
        type.addProperty(new DynamicProperty("applyid", "long", null, "fapplyid", null, null));
        type.addProperty(new DynamicProperty("changetime", "date", null, "fchangetime", null, null));
        DynamicObject history = new DynamicObject(type);
        rows.get(0).forEach((column, value) -> history.load(column.substring(1), value));
        history.markStored();
        return history;
    }
}
