// Stand-in for the platform's metadata service: entity types and operations read from classpath metadata/*.json.
package kd.bos.host;

import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public final class Metadata {
    public static final class Op {
        public final String name, effect, target;
        public final List<String> validators, services;

        Op(JSONObject o) {
            this.name = o.getString("name");
            this.effect = o.getString("effect");
            this.target = o.getString("target");
            this.validators = o.containsKey("validators") ? o.getJSONArray("validators").toJavaList(String.class) : Collections.emptyList();
            this.services = o.containsKey("services") ? o.getJSONArray("services").toJavaList(String.class) : Collections.emptyList();
        }
    }

    private static Map<String, DynamicObjectType> types;
    private static Map<String, Map<String, Op>> operations;
    private static final Map<String, JSONObject> converts = new HashMap<>();
    private static final Map<String, Map<String, Object>> defaults = new HashMap<>();

    private Metadata() {
    }

    public static DynamicObjectType type(String entity) {
        DynamicObjectType t = types().get(entity);
        if (t == null) {
            throw new KDBizException("Unknown entity: " + entity);
        }
        return t;
    }

    public static Op operation(String entity, String opKey) {
        types();
        Map<String, Op> ops = operations.get(entity);
        return ops == null ? null : ops.get(opKey);
    }

    /** The conversion rule from source to target entity (target field -> source path), or null. */
    public static JSONObject convert(String source, String target) {
        types();
        return converts.get(source + ">" + target);
    }

    /** The default values of a new bill's header fields ("default" in the metadata). */
    public static Map<String, Object> defaults(String entity) {
        types();
        return defaults.getOrDefault(entity, Collections.emptyMap());
    }

    public static Collection<DynamicObjectType> all() {
        return types().values();
    }

    /**
     * Types, operations, conversion rules and defaults are read once from classpath JSON files and
     * kept for the life of the process in this stub, unlike the platform, which loads published
     * metadata from its own metadata store.
     */
    private static synchronized Map<String, DynamicObjectType> types() {
        if (types == null) {
            Map<String, DynamicObjectType> ts = new LinkedHashMap<>();
            Map<String, Map<String, Op>> ops = new HashMap<>();
            for (String text : resources().values()) {
                JSONObject entities = JSON.parseObject(text).getJSONObject("entities");
                for (String number : entities.keySet()) {
                    JSONObject e = entities.getJSONObject(number);
                    ts.put(number, build(number, e.getString("table"), caption(e, number), e.getJSONObject("fields"), false));
                    JSONObject rules = e.getJSONObject("convert");
                    if (rules != null) {
                        rules.keySet().forEach(k -> converts.put(number + ">" + k, rules.getJSONObject(k)));
                    }
                    JSONObject eops = e.getJSONObject("operations");
                    if (eops != null) {
                        Map<String, Op> m = new LinkedHashMap<>();
                        eops.keySet().forEach(k -> m.put(k, new Op(eops.getJSONObject(k))));
                        ops.put(number, m);
                    }
                }
            }
            operations = ops;
            types = ts;
        }
        return types;
    }

    private static LocaleString caption(JSONObject o, String key) {
        return new LocaleString(o != null && o.getString("name") != null ? o.getString("name") : key);
    }

    private static DynamicObjectType build(String name, String table, LocaleString caption, JSONObject fields, boolean entry) {
        DynamicObjectType t = new DynamicObjectType(name, table, caption);
        t.addProperty(new DynamicProperty("id", "id", new LocaleString("id"), entry ? "fentryid" : "fid", table, null));
        if (entry) {
            t.addProperty(new DynamicProperty("seq", "seq", new LocaleString("seq"), "fseq", table, null));
        }
        if (fields == null) {
            return t;
        }
        for (String key : fields.keySet()) {
            Object def = fields.get(key);
            JSONObject f = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
            String kind = def instanceof String ? (String) def : f.getString("kind");
            String ref = f.getString("ref");
            if (kind.startsWith("ref:")) {
                ref = kind.substring(4);
                kind = "ref";
            }
            if (!entry && f.containsKey("default")) {
                defaults.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(key, f.get("default"));
            }
            LocaleString cap = caption(f, key);
            String ft = f.getString("table");
            String tab = entry || ft == null ? table : ft.startsWith("_") ? table + ft : ft;
            String col = f.getString("column") != null ? f.getString("column") : "f" + key.toLowerCase() + ("ref".equals(kind) ? "id" : "");
            if (f.getString("alias") != null) {
                t.addProperty(new DynamicProperty(key, "alias", cap, null, null, f.getString("alias")));
                continue;
            }
            switch (kind) {
                case "amount":
                    t.addProperty(new AmountProp(key, cap, col, tab));
                    break;
                case "multilang":
                    t.addProperty(new DynamicLocaleProperty(key, cap, col, tab));
                    break;
                case "entry":
                    t.addProperty(new EntryProp(key, cap, build(key, ft, cap, f.getJSONObject("fields"), true)));
                    break;
                default:
                    t.addProperty(new DynamicProperty(key, kind, cap, col, tab, ref));
                    if ("ref".equals(kind)) {
                        t.addProperty(new DynamicProperty(key + "_id", "refid", cap, null, null, key));
                    }
            }
        }
        return t;
    }

    // file name -> text of every classpath resource metadata/*.json
    private static Map<String, String> resources() {
        Map<String, String> out = new TreeMap<>();
        try {
            Enumeration<URL> dirs = Metadata.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection con = (JarURLConnection) url.openConnection();
                    List<String> names = new ArrayList<>();
                    con.getJarFile().stream().map(e -> e.getName()).filter(n -> n.startsWith("metadata/") && n.endsWith(".json")).forEach(names::add);
                    for (String n : names) {
                        try (InputStream in = con.getJarFile().getInputStream(con.getJarFile().getEntry(n))) {
                            out.put(n, new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                } else {
                    try (Stream<Path> files = Files.list(Paths.get(url.toURI()))) {
                        for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json"))::iterator) {
                            out.put(url + "/" + f.getFileName(), Files.readString(f));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException("Cannot read metadata: " + e);
        }
        return out;
    }
}
