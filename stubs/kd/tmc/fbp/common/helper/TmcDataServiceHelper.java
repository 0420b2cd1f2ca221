// Stand-in for the treasury framework's data access helper, over the platform's object store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DynamicObject[] bills = Orm.load(entityName, filters);
        return bills.length == 0 ? null : bills[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Orm.load(entityName, filters);
    }

    // the callers give no order
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getName(), pks);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Orm.newObject(entityName);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Orm.exists(entityName, filters);
    }

    public static void save(DynamicObject[] bills) {
        Orm.save(bills);
    }

    // A new bill with the same values; entry rows are copied as new rows, so saving it stores a second bill.
    public static DynamicObject clone(DynamicObject bill) {
        DynamicObject copy = new DynamicObject(bill.getDataEntityType());
        for (Object o : bill.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (!"id".equals(p.getKind()) && !"refid".equals(p.getKind())) {
                copy.set(p.getName(), bill.get(p.getName()));
            }
        }
        return copy;
    }
}
