// Stand-in for the platform's numbering rules: the next bill number per entity and org, kept in its own table.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Db;

public class CodeRuleServiceHelper {
    /**
     * Ignores bill and always gives prefix, org and a six-digit sequence, not a number built from
     * a configured coding rule as the platform does.
     */
    public static String getNumber(String entity, DynamicObject bill, String orgId) {
        Db.ensure("create table if not exists t_host_coderule (fentity varchar(100), forgid varchar(50), fseq bigint,"
                + " primary key (fentity, forgid))");
        List<Map<String, Object>> rows = Db.query("select fseq from t_host_coderule where fentity = ? and forgid = ? for update", entity, orgId);
        long seq = rows.isEmpty() ? 1 : ((Number) rows.get(0).get("fseq")).longValue() + 1;
        if (rows.isEmpty()) {
            Db.update("insert into t_host_coderule values (?, ?, ?)", entity, orgId, seq);
        } else {
            Db.update("update t_host_coderule set fseq = ? where fentity = ? and forgid = ?", seq, entity, orgId);
        }
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase(Locale.ROOT);
        return String.format("%s-%s-%06d", prefix, orgId, seq);
    }
}
