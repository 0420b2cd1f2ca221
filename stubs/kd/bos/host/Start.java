// Stand-in for the platform's start: loads a data file, runs one operation (or an upgrade step, or a bank pull), prints the outcome.
package kd.bos.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

public class Start {
    private static final Map<String, List<Object>> unsaved = new LinkedHashMap<>();
    private static final String USAGE = "usage: DATAFILE|- ENTITY OPKEY [ID ...] [name=value ...]"
            + " | DATAFILE|- upgrade CLASS | DATAFILE|- pull queryCredit|queryCreditReceived [name=value ...]";

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println(USAGE);
            return;
        }
        Db.configure("jdbc:h2:file:" + Paths.get(System.getProperty("lc.db.dir", "target/lcdb")).toAbsolutePath().resolve("lc"));
        Map<String, List<Object>> fileIds = "-".equals(args[0]) ? new LinkedHashMap<>() : loadFile(args[0]);
        List<Object> ids = new ArrayList<>();
        Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                ids.add(Long.valueOf(args[i]));
            }
        }
        if ("upgrade".equals(args[1])) {
            UpgradeResult result = ((IUpgradeService) Class.forName(args[2]).getDeclaredConstructor().newInstance())
                    .beforeExecuteSqlWithResult("", "", "", "");
            System.out.println("UPGRADE " + args[2] + ": " + (result.isSuccess() ? "success" : "failed " + result.getErrorInfo()));
        } else if ("pull".equals(args[1])) {
            try {
                System.out.println("PULL " + args[2] + ": " + JSON.toJSONString(bank.Pulls.run(args[2], variables)));
            } catch (KDBizException e) {
                System.out.println("PULL " + args[2] + ": failed - " + e.getMessage());
            }
        } else {
            OperateOption option = OperateOption.create();
            variables.forEach(option::setVariableValue);
            List<Object> bills = new ArrayList<>(ids);
            if (ids.isEmpty()) {
                bills.addAll(unsaved.getOrDefault(args[1], new ArrayList<>()));
                bills.addAll(fileIds.getOrDefault(args[1], new ArrayList<>()));
            }
            OperationResult result = OperationRunner.run(args[1], args[2], bills.toArray(), option);
            ids.clear();
            bills.forEach(b -> ids.add(b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b));
            print(args[1], args[2], ids, result);
        }
        ThreadPools.join();
        printRecords();
    }

    /** Stores the file's records (replacing stored ones by id) and hands its "bank" part to the bank stand-in; returns the ids by entity. */
    private static Map<String, List<Object>> loadFile(String file) throws Exception {
        return load(JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
    }

    public static Map<String, List<Object>> load(JSONObject data) throws Exception {
        Map<String, List<Object>> ids = new LinkedHashMap<>();
        JSONObject records = data.getJSONObject("records");
        for (String entity : records == null ? new ArrayList<String>() : records.keySet()) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object record : records.getJSONArray(entity)) {
                JSONObject rec = (JSONObject) record;
                if (rec.get("id") != null) {
                    Orm.delete(entity, new QFilter[]{new QFilter("id", "=", rec.getLong("id"))});
                }
                DynamicObject object = Orm.newObject(entity);
                fill(object, rec);
                objects.add(object);
            }
            Orm.save(objects.toArray(new DynamicObject[0]));
            List<Object> entityIds = new ArrayList<>();
            objects.forEach(o -> entityIds.add(o.getPkValue()));
            ids.put(entity, entityIds);
        }
        JSONObject drafts = data.getJSONObject("unsaved");
        for (String entity : drafts == null ? new ArrayList<String>() : drafts.keySet()) {
            for (Object record : drafts.getJSONArray(entity)) {
                DynamicObject object = Orm.newObject(entity);
                fill(object, (JSONObject) record);
                unsaved.computeIfAbsent(entity, k -> new ArrayList<>()).add(object);
            }
        }
        if (data.containsKey("bank")) {
            bank.Bank.seed(data.getJSONObject("bank"));
        }
        return ids;
    }

    private static void fill(DynamicObject object, JSONObject record) throws Exception {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            DynamicProperty prop = object.getDataEntityType().property(field.getKey());
            Object value = field.getValue();
            if (prop != null && "entry".equals(prop.getKind())) {
                for (Object row : (JSONArray) value) {
                    fill(object.getDynamicObjectCollection(field.getKey()).addNew(), (JSONObject) row);
                }
            } else if (prop != null && "date".equals(prop.getKind()) && value instanceof String && !((String) value).isEmpty()) {
                String text = (String) value;
                object.set(field.getKey(), new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text));
            } else {
                object.set(field.getKey(), value);
            }
        }
    }

    private static void print(String entity, String opKey, List<Object> ids, OperationResult result) {
        System.out.println("OPERATION " + entity + " " + opKey + ": " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null ? "" : " - " + result.getMessage()));
        for (Object id : ids) {
            System.out.println("  bill " + id + ": " + (result.getSuccessPkIds().contains(id) ? "success" : "not done"));
            printInfos(id, "error", result.getAllErrorOrValidateInfo());
            printInfos(id, "warning", result.getWarnings());
        }
        printInfos(null, "error", result.getAllErrorOrValidateInfo());
    }

    private static void printInfos(Object id, String level, List<IOperateInfo> infos) {
        for (IOperateInfo info : infos) {
            if (id == null ? info.getPkValue() == null : id.equals(info.getPkValue())) {
                System.out.println("    " + level + ": " + info.getMessage());
            }
        }
    }

    private static void printRecords() {
        System.out.println("RECORDS");
        for (DynamicObjectType type : Metadata.all()) {
            DynamicObject[] rows = Orm.load(type.getName(), new QFilter[0]);
            if (rows.length > 0) {
                JSONArray array = new JSONArray();
                for (DynamicObject row : rows) {
                    array.add(json(row));
                }
                System.out.println(type.getName() + ": " + array.toJSONString());
            }
        }
    }

    /** The object's non-empty values; references as ids, entries as arrays. */
    private static JSONObject json(DynamicObject object) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        for (Object p : object.getDataEntityType().getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            String name = prop.getName();
            Object value;
            switch (prop.getKind()) {
                case "refid":
                    continue;
                case "ref":
                    value = object.getLong(name);
                    break;
                case "entry":
                    JSONArray rows = new JSONArray();
                    object.getDynamicObjectCollection(name).forEach(row -> rows.add(json(row)));
                    value = rows.isEmpty() ? null : rows;
                    break;
                case "date":
                    Date date = object.getDate(name);
                    value = date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                    break;
                default:
                    value = object.get(name);
                    value = value == null ? null : value instanceof Number || value instanceof Boolean ? value : value.toString();
            }
            boolean empty = value == null || "".equals(value) || Boolean.FALSE.equals(value)
                    || value instanceof Number && ((Number) value).doubleValue() == 0 && !"id".equals(name);
            if (!empty) {
                json.put(name, value);
            }
        }
        return json;
    }
}
