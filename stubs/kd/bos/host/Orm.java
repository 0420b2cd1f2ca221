// Stand-in for the platform's object-relational layer: whole objects read from and written to the metadata's tables.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class Orm {
    private static final Map<String, DynamicObjectType> rowTypes = new HashMap<>();

    private Orm() {
    }

    public static DynamicObject newObject(String entity) {
        DynamicObject object = new DynamicObject(Metadata.type(entity));
        Metadata.defaults(entity).forEach(object::set);
        return object;
    }

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        Collection<Object> pks = null;
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && f.pks() != null) {
                pks = f.pks();
            }
        }
        return read(Metadata.type(entity), pks).stream().filter(o -> QFilter.test(filters, o)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entity, Object[] pks) {
        Map<Object, DynamicObject> byId = new HashMap<>();
        read(Metadata.type(entity), Arrays.asList(pks)).forEach(o -> byId.put(o.getPkValue(), o));
        return Arrays.stream(pks).filter(pk -> pk != null && !pk.toString().isBlank()).map(pk -> byId.get(Long.valueOf(pk.toString().trim())))
                .filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        DynamicObject[] objs = load(entity, new Object[]{pk});
        return objs.length == 0 ? null : objs[0];
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return load(entity, filters).length > 0;
    }

    public static int delete(String entity, QFilter[] filters) {
        DynamicObjectType t = Metadata.type(entity);
        List<Object> ids = Arrays.stream(load(entity, filters)).map(DynamicObject::getPkValue).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return 0;
        }
        String in = " where fid in (" + marks(ids.size()) + ")";
        for (String table : columns(t).keySet()) {
            Db.update("delete from " + table + in, ids.toArray());
        }
        for (EntryProp ep : entries(t)) {
            Db.update("delete from " + ep.getTable() + in, ids.toArray());
        }
        Links.forget(entity, ids);
        return ids.size();
    }

    // flat rows keyed by selector text; references give their ids; a selector into an entry gives one row per entry row
    public static DynamicObjectCollection query(String entity, String selectors, QFilter[] filters) {
        DynamicObjectType t = Metadata.type(entity);
        List<String> sels = Arrays.stream(selectors.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        DynamicObjectType rowType = rowType(t, sels);
        String entry = sels.stream().filter(s -> s.indexOf('.') > 0 && t.property(s.substring(0, s.indexOf('.'))) instanceof EntryProp)
                .map(s -> s.substring(0, s.indexOf('.'))).findFirst().orElse(null);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (DynamicObject o : load(entity, filters)) {
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null) : new ArrayList<>(o.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject r : rows) {
                DynamicObject flat = new DynamicObject(rowType);
                for (String s : sels) {
                    List<Object> vs = entry != null && s.startsWith(entry + ".")
                            ? (r == null ? Collections.emptyList() : values(r, s.substring(entry.length() + 1))) : values(o, s);
                    flat.load(s, vs.isEmpty() ? null : vs.get(0));
                }
                flat.markStored();
                out.add(flat);
            }
        }
        return out;
    }

    // the callers ask for no order and no limit
    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters) {
        return Arrays.stream(load(entity, filters)).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    // the values at a property path: through references, fanning out over entry rows; references give their ids
    public static List<Object> values(DynamicObject o, String path) {
        List<Object> out = new ArrayList<>();
        collect(o, path, out);
        return out;
    }

    private static void collect(DynamicObject o, String path, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        DynamicProperty p = o.getDataEntityType().property(path);
        int dot = path.indexOf('.');
        if (p == null && dot > 0) {
            DynamicProperty head = o.getDataEntityType().property(path.substring(0, dot));
            if (head instanceof EntryProp) {
                o.getDynamicObjectCollection(head.getName()).forEach(r -> collect(r, path.substring(dot + 1), out));
            } else {
                collect(o.getDynamicObject(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        } else if (p != null && "alias".equals(p.getKind())) {
            collect(o, p.getRefEntity(), out);
        } else if (p != null && "ref".equals(p.getKind())) {
            out.add(o.get(path + "_id"));
        } else if (p instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty) {
            out.add(o.getString(path));
        } else {
            out.add(o.get(path));
        }
    }

    private static synchronized DynamicObjectType rowType(DynamicObjectType t, List<String> sels) {
        return rowTypes.computeIfAbsent(t.getName() + "|" + sels, k -> {
            DynamicObjectType rt = new DynamicObjectType(t.getName(), t.getAlias(), t.getDisplayName());
            for (String s : sels) {
                DynamicProperty p = leaf(t, s);
                String kind = p.getKind();
                kind = "ref".equals(kind) || "id".equals(kind) || "refid".equals(kind) ? "long"
                        : "multilang".equals(kind) ? "text" : "seq".equals(kind) ? "int" : kind;
                rt.addProperty(new DynamicProperty(s, kind, p.getDisplayName(), null, null, null));
            }
            return rt;
        });
    }

    private static DynamicProperty leaf(DynamicObjectType t, String path) {
        DynamicProperty p = t.property(path);
        int dot = path.indexOf('.');
        if (p != null || dot < 0) {
            if (p == null) {
                throw new KDBizException("No property " + path + " on " + t.getName());
            }
            return "alias".equals(p.getKind()) ? leaf(t, p.getRefEntity()) : p;
        }
        DynamicProperty head = t.property(path.substring(0, dot));
        if (head == null) {
            throw new KDBizException("No property " + path + " on " + t.getName());
        }
        DynamicObjectType next = head instanceof EntryProp ? ((EntryProp) head).getDynamicCollectionItemPropertyType() : Metadata.type(head.getRefEntity());
        return leaf(next, path.substring(dot + 1));
    }

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            DynamicObjectType t = o.getDataEntityType();
            if (o.getLong("id") == 0) {
                o.set("id", DBServiceHelper.genGlobalLongId());
            }
            long id = o.getLong("id");
            boolean exists = !o.isNew() || !Db.query("select fid from " + t.getAlias() + " where fid=?", id).isEmpty();
            for (Map.Entry<String, List<DynamicProperty>> e : columns(t).entrySet()) {
                List<DynamicProperty> cols = o.isNew() ? e.getValue()
                        : e.getValue().stream().filter(p -> o.getChanged().contains(p.getName())).collect(Collectors.toList());
                if (exists && cols.isEmpty()) {
                    continue;
                }
                if (!exists || Db.update("update " + e.getKey() + " set " + cols.stream().map(p -> p.getColumn() + "=?").collect(Collectors.joining(","))
                        + " where fid=?", params(o, cols, id)) == 0) {
                    insert(e.getKey(), Map.of("fid", id), o, e.getValue());
                }
            }
            for (EntryProp ep : entries(t)) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(ep.getName());
                if (exists && !o.isNew() && !rows.isTouched()) {
                    continue;
                }
                if (exists) {
                    Db.update("delete from " + ep.getTable() + " where fid=?", id);
                }
                List<DynamicProperty> cols = columns(ep.getDynamicCollectionItemPropertyType()).getOrDefault(ep.getTable(), Collections.emptyList());
                int seq = 0;
                for (DynamicObject r : rows) {
                    if (r.getLong("id") == 0) {
                        r.load("id", DBServiceHelper.genGlobalLongId());
                    }
                    r.load("seq", ++seq);
                    Map<String, Object> keys = new LinkedHashMap<>();
                    keys.put("fentryid", r.getPkValue());
                    keys.put("fid", id);
                    keys.put("fseq", seq);
                    insert(ep.getTable(), keys, r, cols);
                }
            }
            o.markStored();
        }
        return Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
    }

    private static void insert(String table, Map<String, Object> keys, DynamicObject o, List<DynamicProperty> cols) {
        List<String> names = new ArrayList<>(keys.keySet());
        cols.forEach(p -> names.add(p.getColumn()));
        List<Object> ps = new ArrayList<>(keys.values());
        cols.forEach(p -> ps.add(toDb(o, p)));
        Db.update("insert into " + table + " (" + String.join(",", names) + ") values (" + marks(names.size()) + ")", ps.toArray());
    }

    private static Object[] params(DynamicObject o, List<DynamicProperty> cols, long id) {
        List<Object> ps = cols.stream().map(p -> toDb(o, p)).collect(Collectors.toList());
        ps.add(id);
        return ps.toArray();
    }

    private static Object toDb(DynamicObject o, DynamicProperty p) {
        switch (p.getKind()) {
            case "ref":
                return o.get(p.getName() + "_id");
            case "text":
            case "multilang":
                String s = o.getString(p.getName());
                return s.isEmpty() ? " " : s;
            case "boolean":
                return o.getBoolean(p.getName()) ? "1" : "0";
            case "amount":
            case "decimal":
                return o.getBigDecimal(p.getName());
            default:
                return o.get(p.getName());
        }
    }

    private static Object fromDb(DynamicProperty p, Object v) {
        switch (p.getKind()) {
            case "text":
                return v == null || v.toString().isBlank() ? "" : v.toString();
            case "multilang":
                return v == null || v.toString().isBlank() ? null : new LocaleString(v.toString());
            case "amount":
            case "decimal":
                BigDecimal d = v == null ? BigDecimal.ZERO : ((BigDecimal) v).stripTrailingZeros();
                return d.scale() < 0 ? d.setScale(0) : d;
            case "boolean":
                return v != null && "1".equals(v.toString().trim());
            case "date":
                return v instanceof LocalDateTime ? Timestamp.valueOf((LocalDateTime) v) : v == null ? null : new Date(((Date) v).getTime());
            default:
                return v;
        }
    }

    private static List<DynamicObject> read(DynamicObjectType t, Collection<Object> pks) {
        if (pks != null && pks.isEmpty()) {
            return new ArrayList<>();
        }
        Object[] ids = pks == null ? new Object[0] : pks.stream().map(pk -> pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk)
                .filter(pk -> pk != null && !pk.toString().isBlank()).map(pk -> Long.valueOf(pk.toString().trim())).distinct().toArray();
        if (pks != null && ids.length == 0) {
            return new ArrayList<>();
        }
        String where = pks == null ? "" : " where fid in (" + marks(ids.length) + ")";
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (Map<String, Object> row : Db.query("select * from " + t.getAlias() + where + " order by fid", ids)) {
            DynamicObject o = new DynamicObject(t);
            fill(o, t.getAlias(), row);
            objs.put(o.getPkValue(), o);
        }
        if (objs.isEmpty()) {
            return new ArrayList<>();
        }
        for (String table : columns(t).keySet()) {
            if (!table.equals(t.getAlias())) {
                for (Map<String, Object> row : Db.query("select * from " + table + where, ids)) {
                    DynamicObject o = objs.get(((Number) row.get("fid")).longValue());
                    if (o != null) {
                        fill(o, table, row);
                    }
                }
            }
        }
        for (EntryProp ep : entries(t)) {
            for (Map<String, Object> row : Db.query("select * from " + ep.getTable() + where + " order by fid, fseq", ids)) {
                DynamicObject o = objs.get(((Number) row.get("fid")).longValue());
                if (o != null) {
                    DynamicObject r = new DynamicObject(ep.getDynamicCollectionItemPropertyType());
                    fill(r, ep.getTable(), row);
                    o.getDynamicObjectCollection(ep.getName()).add(r);
                }
            }
        }
        objs.values().forEach(DynamicObject::markStored);
        return new ArrayList<>(objs.values());
    }

    private static void fill(DynamicObject o, String table, Map<String, Object> row) {
        for (Object x : o.getDataEntityType().getProperties()) {
            DynamicProperty p = (DynamicProperty) x;
            String col = p.getColumn() == null ? null : p.getColumn().toLowerCase();
            if (table.equals(p.getTable()) && col != null && row.containsKey(col)) {
                o.load(p.getName(), fromDb(p, row.get(col)));
            }
        }
    }

    // table -> stored properties of that table (the entity's main and split tables, or an entry's table), pk and seq left out
    private static Map<String, List<DynamicProperty>> columns(DynamicObjectType t) {
        Map<String, List<DynamicProperty>> m = new LinkedHashMap<>();
        m.put(t.getAlias(), new ArrayList<>());
        for (Object x : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) x;
            if (p.getColumn() != null && !"id".equals(p.getKind()) && !"seq".equals(p.getKind())) {
                m.computeIfAbsent(p.getTable(), k -> new ArrayList<>()).add(p);
            }
        }
        return m;
    }

    private static List<EntryProp> entries(DynamicObjectType t) {
        return t.getProperties().stream().filter(p -> p instanceof EntryProp).map(p -> (EntryProp) p).collect(Collectors.toList());
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }
}
