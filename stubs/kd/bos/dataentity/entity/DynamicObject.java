// Stand-in for the platform's dynamic data object: values by property, coerced to the property's kind.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Orm;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private boolean isNew = true;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            values.put(p.getName(), coerce(p, null));
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean isNew() {
        return isNew;
    }

    // internal (Orm): the property names set since load, and the marking of a stored state
    public Set<String> getChanged() {
        return changed;
    }

    public void markStored() {
        isNew = false;
        changed.clear();
        values.values().stream().filter(v -> v instanceof DynamicObjectCollection).forEach(v -> {
            ((DynamicObjectCollection) v).forEach(DynamicObject::markStored);
            ((DynamicObjectCollection) v).markClean();
        });
    }

    // internal (Orm): a value as stored, without marking it changed
    public void load(String name, Object value) {
        values.put(name, coerce(prop(name), value));
    }

    private DynamicProperty prop(String name) {
        DynamicProperty p = type.property(name);
        if (p == null) {
            throw new KDBizException("No property " + name + " on " + type.getName());
        }
        return p;
    }

    public Object get(String name) {
        DynamicProperty p = type.property(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        p = prop(name);
        if ("alias".equals(p.getKind())) {
            return get(p.getRefEntity());
        }
        if ("refid".equals(p.getKind())) {
            Object v = values.get(p.getRefEntity());
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        Object v = values.get(name);
        if ("ref".equals(p.getKind())) {
            if (v instanceof Long) {
                long id = (Long) v;
                if (id == 0) {
                    return null;
                }
                // In this stub a reference held as an id is loaded through Orm the first time it
                // is read and then kept in place of the id. An id with no stored row gives an
                // object holding only that id. The platform's DynamicObject does not query the
                // database on get.
                DynamicObject target = Orm.loadSingle(p.getRefEntity(), id);
                if (target == null) {
                    target = new DynamicObject(Metadata.type(p.getRefEntity()));
                    target.values.put("id", id);
                    target.isNew = false;
                }
                values.put(name, target);
                return target;
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if ("refid".equals(p.getKind()) || "alias".equals(p.getKind())) {
            set(p.getRefEntity(), value);
            return;
        }
        if ("entry".equals(p.getKind())) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    for (DynamicObject src : (DynamicObjectCollection) value) {
                        DynamicObject row = rows.addNew();
                        for (Object o : row.type.getProperties()) {
                            String key = ((DynamicProperty) o).getName();
                            if (!"id".equals(key) && src.type.property(key) != null) {
                                row.set(key, src.get(key));
                            }
                        }
                    }
                }
            }
        } else {
            values.put(name, coerce(p, value));
        }
        changed.add(name);
    }

    private static Object coerce(DynamicProperty p, Object v) {
        String s = v instanceof String ? ((String) v).trim() : null;
        switch (p.getKind()) {
            case "text":
                return v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "multilang":
                return v == null || v instanceof LocaleString ? v : new LocaleString(v.toString());
            case "amount":
            case "decimal":
                return v == null || "".equals(s) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case "int":
            case "seq":
                return v == null || "".equals(s) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(s);
            case "long":
            case "id":
                return v == null || "".equals(s) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
            case "ref":
                return v == null || "".equals(s) ? 0L : v instanceof DynamicObject ? v : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(s);
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("1".equals(s) || "true".equalsIgnoreCase(s));
            case "date":
                return v == null || "".equals(s) ? null : v instanceof Number ? new Date(((Number) v).longValue())
                        : s == null ? v : s.length() <= 10 ? new Date(java.sql.Date.valueOf(s).getTime()) : new Date(java.sql.Timestamp.valueOf(s).getTime());
            case "entry":
                return v != null ? v : new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType());
            default:
                return v;
        }
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? "" : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().isBlank() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().isBlank() ? 0 : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v instanceof BigDecimal ? (BigDecimal) v : v == null || v.toString().isBlank() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    private boolean hasPk() {
        Object pk = getPkValue();
        return pk instanceof Long && (Long) pk != 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof DynamicObject && hasPk() && type.getName().equals(((DynamicObject) o).type.getName())
                && getPkValue().equals(((DynamicObject) o).getPkValue());
    }

    @Override
    public int hashCode() {
        return hasPk() ? type.getName().hashCode() * 31 + getPkValue().hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
