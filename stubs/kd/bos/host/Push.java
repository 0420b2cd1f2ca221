// Stand-in for the platform's default bill conversion: a new target bill with the same-named fields and entries.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class Push {
    public static DynamicObject push(DynamicObject src, String targetEntity) {
        DynamicObject target = Orm.newObject(targetEntity);
        copy(src, target);
        DynamicObjectType type = target.getDataEntityType();
        if (type.findProperty("billstatus") != null) {
            target.set("billstatus", "A");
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
        for (IDataEntityProperty prop : dst.getDataEntityType().getProperties()) {
            String name = prop.getName();
            IDataEntityProperty srcProp = srcType.findProperty(name);
            if (srcProp == null || "id".equals(name) || "billstatus".equals(name) || name.endsWith("_id")) {
                continue;
            }
            if (prop instanceof EntryProp) {
                if (srcProp instanceof EntryProp) {
                    DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                    for (DynamicObject srcRow : src.getDynamicObjectCollection(name)) {
                        copy(srcRow, rows.addNew());
                    }
                }
            } else if (!(srcProp instanceof EntryProp)) {
                dst.set(name, src.get(name));
            }
        }
    }
}
