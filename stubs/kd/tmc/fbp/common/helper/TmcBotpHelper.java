// Stand-in for the treasury framework's bill conversion and link helper, over the platform's push and link tracker.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.host.Orm;
import kd.bos.host.Push;
import kd.bos.servicehelper.DBServiceHelper;

public class TmcBotpHelper {
    // The pushed bills are not saved; each gets its pk now and is linked to its source.
    public static DynamicObject[] push(DynamicObject srcBill, String targetEntity) {
        DynamicObject target = Push.push(srcBill, targetEntity);
        saveRelation(srcBill, target);
        return new DynamicObject[]{target};
    }

    public static DynamicObject[] batchPush(Object[] srcIds, String srcEntity, String targetEntity) {
        return Arrays.stream(Orm.load(srcEntity, srcIds)).map(src -> push(src, targetEntity)[0]).toArray(DynamicObject[]::new);
    }

    public static void saveRelation(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        Links.add(srcEntity, srcId, targetEntity, targetId);
    }

    // The target may be unsaved: it then gets the pk its save will keep.
    public static void saveRelation(DynamicObject srcBill, DynamicObject targetBill) {
        if (targetBill.getLong("id") == 0) {
            targetBill.set("id", DBServiceHelper.genGlobalLongId());
        }
        Links.add(srcBill.getDataEntityType().getName(), srcBill.getPkValue(), targetBill.getDataEntityType().getName(),
                targetBill.getPkValue());
    }

    // Removes the links from the source bill srcId (of any entity) to this target bill.
    public static void deleteRation(String targetEntity, Long srcId, Long targetId) {
        Links.remove(null, srcId, targetEntity, targetId);
    }

    public static DynamicObject getSourceBill(String targetEntity, Object targetPk, String srcEntity) {
        Set<Long> srcIds = Links.sources(targetEntity, targetPk).get(srcEntity);
        if (srcIds == null) {
            return null;
        }
        DynamicObject[] bills = Orm.load(srcEntity, srcIds.toArray());
        return bills.length == 0 ? null : bills[0];
    }

    // Only targets that are stored count: a pushed bill that was never saved leaves no target.
    public static Long[] getTargetBillIds(String srcEntity, Object srcPk, String targetEntity) {
        Set<Long> ids = Links.targets(srcEntity, new Object[]{srcPk}).get(targetEntity);
        if (ids == null) {
            return new Long[0];
        }
        return Arrays.stream(Orm.load(targetEntity, ids.toArray())).map(b -> b.getLong("id")).toArray(Long[]::new);
    }
}
