// Stand-in for the platform's attachment service: sizes of the stored files (paths as the bank stand-in gives them), bindings in its own table.
package kd.bos.servicehelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Db;

public class AttachmentServiceHelper {
    public static long getFileSizeByPath(String path) throws IOException {
        return Files.size(Paths.get(path));
    }

    public static Map<String, Object> genBindingParam(String formId, String pkId, List<AttDto> atts) {
        Map<String, Object> param = new HashMap<>();
        param.put("formId", formId);
        param.put("pkId", pkId);
        param.put("attachments", atts);
        return param;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> bindingAttachment(Map<String, Object> param) {
        table();
        for (AttDto att : (List<AttDto>) param.get("attachments")) {
            Db.update("insert into t_host_attachment values (?, ?, ?, ?, ?)", param.get("formId"), Long.valueOf((String) param.get("pkId")),
                    att.getAttKey(), att.getPath(), att.getSize());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    /** The bound files: form id, bill pk, attachment key, path, size. */
    public static void table() {
        Db.ensure("create table if not exists t_host_attachment (fformid varchar(100), fpkid bigint, fattkey varchar(100),"
                + " fpath varchar(1000), fsize bigint)");
    }
}
