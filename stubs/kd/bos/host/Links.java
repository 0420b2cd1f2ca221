// Stand-in for the platform's bill-link tracker: one row per link between a source bill and a target bill.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Links {
    private static void table() {
        Db.ensure("create table if not exists t_host_link (fsrcentity varchar(100), fsrcid bigint, ftgtentity varchar(100), ftgtid bigint)");
    }

    private static Long id(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk));
    }

    public static void add(String srcEntity, Object srcId, String tgtEntity, Object tgtId) {
        remove(srcEntity, srcId, tgtEntity, tgtId);
        Db.update("insert into t_host_link values (?, ?, ?, ?)", srcEntity, id(srcId), tgtEntity, id(tgtId));
    }

    /** Removes the link; a null source entity matches any source entity. */
    public static void remove(String srcEntity, Object srcId, String tgtEntity, Object tgtId) {
        table();
        if (srcEntity == null) {
            Db.update("delete from t_host_link where fsrcid = ? and ftgtentity = ? and ftgtid = ?", id(srcId), tgtEntity, id(tgtId));
        } else {
            Db.update("delete from t_host_link where fsrcentity = ? and fsrcid = ? and ftgtentity = ? and ftgtid = ?",
                    srcEntity, id(srcId), tgtEntity, id(tgtId));
        }
    }

    /** Removes every link from or to the given (deleted) bills. */
    public static void forget(String entity, List<Object> ids) {
        table();
        for (Object id : ids) {
            Db.update("delete from t_host_link where (fsrcentity = ? and fsrcid = ?) or (ftgtentity = ? and ftgtid = ?)", entity, id(id), entity, id(id));
        }
    }

    /** Target bills of the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> targets(String srcEntity, Object[] srcIds) {
        table();
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        List<Object> params = new ArrayList<>();
        params.add(srcEntity);
        for (Object srcId : srcIds) {
            params.add(id(srcId));
        }
        String marks = String.join(",", Collections.nCopies(srcIds.length, "?"));
        for (Map<String, Object> row : Db.query("select ftgtentity, ftgtid from t_host_link where fsrcentity = ? and fsrcid in ("
                + marks + ") order by ftgtid", params.toArray())) {
            result.computeIfAbsent((String) row.get("ftgtentity"), k -> new HashSet<>()).add(id(row.get("ftgtid")));
        }
        return result;
    }

    /** Source bills of the given target bill, by source entity. */
    public static Map<String, HashSet<Long>> sources(String tgtEntity, Object tgtId) {
        table();
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (Map<String, Object> row : Db.query("select fsrcentity, fsrcid from t_host_link where ftgtentity = ? and ftgtid = ? order by fsrcid",
                tgtEntity, id(tgtId))) {
            result.computeIfAbsent((String) row.get("fsrcentity"), k -> new HashSet<>()).add(id(row.get("fsrcid")));
        }
        return result;
    }
}
