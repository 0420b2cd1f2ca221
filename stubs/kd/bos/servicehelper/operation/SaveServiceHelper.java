// Stand-in for the platform's save helper: stores objects with no validators or plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        return Orm.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        Orm.save(objs);
    }

    public static void update(DynamicObject obj) {
        Orm.save(new DynamicObject[]{obj});
    }
}
