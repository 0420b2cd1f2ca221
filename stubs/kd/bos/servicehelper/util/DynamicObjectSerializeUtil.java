// Stand-in for the platform's object serializer: a JSON array of row objects (field -> value, references as ids).
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializeUtil {
    public static Object[] deserialize(String serialized, DynamicObjectType itemType) {
        JSONArray rows = JSON.parseArray(serialized);
        Object[] out = new Object[rows.size()];
        for (int i = 0; i < out.length; i++) {
            JSONObject row = rows.getJSONObject(i);
            DynamicObject o = new DynamicObject(itemType);
            row.keySet().forEach(k -> o.set(k, row.get(k)));
            out[i] = o;
        }
        return out;
    }
}
