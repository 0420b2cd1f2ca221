// Stand-in for the platform's bill conversion: a new target bill from its defaults with the fields of the source entity's
// conversion rule ("convert" in the metadata: target field -> source path, or a fixed value in single quotes); a pair with
// no rule copies the same-named fields and entries (fields with a default keep it).
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class Push {
    public static DynamicObject push(DynamicObject src, String targetEntity) {
        DynamicObject target = Orm.newObject(targetEntity);
        DynamicObjectType type = target.getDataEntityType();
        JSONObject rule = Metadata.convert(src.getDataEntityType().getName(), targetEntity);
        if (rule == null) {
            copy(src, target);
        }
        DynamicObject row = null;
        for (String field : rule == null ? new JSONObject().keySet() : rule.keySet()) {
            String path = rule.getString(field);
            List<Object> values = path.startsWith("'") ? List.of(path.substring(1, path.length() - 1)) : Orm.values(src, path);
            Object value = values.isEmpty() ? null : values.get(0);
            int dot = field.indexOf('.');
            if (dot > 0) {
                row = row == null ? target.getDynamicObjectCollection(field.substring(0, dot)).addNew() : row;
                row.set(field.substring(dot + 1), value);
            } else {
                target.set(field, value);
            }
        }
        if (type.findProperty("sourcebilltype") != null) {
            target.set("sourcebilltype", src.getDataEntityType().getName());
        }
        if (type.findProperty("sourcebillid") != null) {
            target.set("sourcebillid", src.getPkValue());
        }
        return target;
    }

    private static void copy(DynamicObject src, DynamicObject dst) {
        DynamicObjectType srcType = src.getDataEntityType();
        for (Object p : dst.getDataEntityType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String name = prop.getName();
            DynamicProperty srcProp = srcType.property(name);
            if (srcProp == null || "id".equals(name) || "billno".equals(name) || Metadata.defaults(dst.getDataEntityType().getName()).containsKey(name)
                    || "refid".equals(prop.getKind()) || "alias".equals(prop.getKind()) || "alias".equals(srcProp.getKind())) {
                continue;
            }
            if (prop instanceof EntryProp) {
                if (srcProp instanceof EntryProp) {
                    DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                    for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                        copy(srcRow, rows.addNew());
                    }
                }
            } else if (prop.getKind().equals(srcProp.getKind()) && (!"ref".equals(prop.getKind()) || prop.getRefEntity().equals(srcProp.getRefEntity()))) {
                dst.set(name, src.get(name));
            }
        }
    }
}
