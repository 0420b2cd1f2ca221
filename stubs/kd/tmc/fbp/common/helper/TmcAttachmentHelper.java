// Stand-in for the treasury framework's attachment helper: the files bound to bills through the platform's attachment service.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Db;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class TmcAttachmentHelper {
    // Key: the bill pk as text; each attachment map holds url (the stored path). Bills without files are left out.
    public static Map<String, List<Map<String, Object>>> getAttachments(String entityName, Long[] billIds) {
        AttachmentServiceHelper.table();
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Long billId : billIds) {
            for (Map<String, Object> row : Db.query("select fpath from t_host_attachment where fformid = ? and fpkid = ?",
                    entityName, billId)) {
                Map<String, Object> att = new LinkedHashMap<>();
                att.put("url", row.get("fpath"));
                result.computeIfAbsent(String.valueOf(billId), k -> new ArrayList<>()).add(att);
            }
        }
        return result;
    }
}
