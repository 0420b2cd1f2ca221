// Stand-in for the treasury framework's app parameters per org, kept in their own table; an unset parameter reads as empty/false.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.host.Db;

public class TmcParameterHelper {
    public static String getAppStringParameter(String appId, Long orgId, String key) {
        List<Map<String, Object>> rows = Db.query("select fvalue from t_fbp_appparam where fappid = ? and forgid = ? and fkey = ?",
                appId, orgId, key);
        Object value = rows.isEmpty() ? null : rows.get(0).get("fvalue");
        return value == null ? "" : value.toString().trim();
    }

    public static boolean getAppBoolParameter(String appId, Long orgId, String key) {
        String value = getAppStringParameter(appId, orgId, key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
