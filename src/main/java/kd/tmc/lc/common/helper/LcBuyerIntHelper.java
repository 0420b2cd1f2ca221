/*
 * Links buyer-interest bills to arrivals. For each bill it first clears every arrival that points
 * at the bill, then, unless deleting, marks the arrivals listed in the bill's entry. All touched
 * arrivals are gathered in one map and saved together at the end.
 */
package kd.tmc.lc.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 买方付息单与到单的关联回写
 */
public class LcBuyerIntHelper {

    /**
     * 保存：到单标记已买方付息并记录付息单id；删除（或保存时不再引用）：仅清除指向本付息单的到单标记
     */
    public static void writeBackArrival(DynamicObject[] buyerIntBills, boolean isDelete) {
        Map<Long, DynamicObject> arrivals = new HashMap<>();
        for (DynamicObject bill : buyerIntBills) {
            if (EmptyUtil.isEmpty(bill.getPkValue())) {
                // A bill not yet saved gets its id here so arrivals can store it; the caller must
                // persist the bill with this same id.
                bill.set("id", DBServiceHelper.genGlobalLongId());
            }
            Long billId = (Long) bill.getPkValue();
            for (DynamicObject arrival : TmcDataServiceHelper.load("lc_arrival", "buyerint,buyerintid",
                    new QFilter[]{new QFilter("buyerintid", "=", billId)})) {
                arrival.set("buyerint", false);
                arrival.set("buyerintid", 0L);
                // Clearing comes first, so arrivals dropped from the entry lose their mark, while
                // those still listed are marked again below.
                arrivals.put((Long) arrival.getPkValue(), arrival);
            }
            if (isDelete) {
                continue;
            }
            Set<Object> arrivalIds = new HashSet<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (EmptyUtil.isNoEmpty(row.getDynamicObject("arrival"))) {
                    arrivalIds.add(row.getDynamicObject("arrival").getPkValue());
                }
            }
            if (arrivalIds.isEmpty()) {
                continue;
            }
            for (DynamicObject arrival : TmcDataServiceHelper.load("lc_arrival", "buyerint,buyerintid",
                    new QFilter[]{new QFilter("id", "in", arrivalIds)})) {
                // Reuses the instance already cleared above, so an arrival that is still listed is
                // saved once with the mark set, not twice with conflicting values.
                DynamicObject target = arrivals.computeIfAbsent((Long) arrival.getPkValue(), k -> arrival);
                target.set("buyerint", true);
                target.set("buyerintid", billId);
            }
        }
        if (!arrivals.isEmpty()) {
            SaveServiceHelper.save(arrivals.values().toArray(new DynamicObject[0]));
        }
    }
}
