/*
 * Restores a bill's fee-detail entry from a history snapshot and deletes the fee bills it no
 * longer backs. Rows are copied in memory only, while the fee-bill deletion is written at once;
 * the caller saves the bill afterwards.
 */
package kd.tmc.lc.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 费用明细处理
 */
public class LcFeeDetailHelper {

    /**
     * 按历史版本恢复单据的费用明细（内存中，调用方保存），并删除历史版本中已不存在的费用记录单
     */
    public static void updateFeeDetailBill(DynamicObject history, DynamicObject bill, ProductTypeEnum productType) {
        DynamicObjectCollection target = bill.getDynamicObjectCollection("feedetail");
        // The current rows are discarded, and the history fully replaces them.
        target.clear();
        Set<Long> keepFeeEntryIds = new HashSet<>();
        for (DynamicObject historyRow : history.getDynamicObjectCollection("feedetail")) {
            DynamicObject row = target.addNew();
            DataEntityPropertyCollection rowProps = row.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : historyRow.getDataEntityType().getProperties()) {
                String name = prop.getName();
                // Identity, sequence and fields ending in _id are not copied, so the new rows get
                // their own keys; fields missing from the target row type are skipped.
                if (!"id".equals(name) && !"seq".equals(name) && !name.endsWith("_id") && rowProps.containsKey(name)) {
                    row.set(name, historyRow.get(name));
                }
            }
            keepFeeEntryIds.add(historyRow.getLong("feebillentryid"));
        }
        QFilter filter = new QFilter("entry.srcbillid", "=", bill.getPkValue());
        filter.and(new QFilter("entry.producttype", "=", productType.getId()));
        List<Object> deleteIds = new ArrayList<>();
        // A fee bill is kept if any of its entry ids matches a history row. For example, history
        // with entry 101 keeps a fee bill holding 101 and 102 but deletes one holding only 103. An
        // empty history deletes every matching fee bill.
        for (DynamicObject feeBill : TmcDataServiceHelper.load("cfm_feebill", "id,entry", filter.toArray())) {
            boolean keep = feeBill.getDynamicObjectCollection("entry").stream()
                    .anyMatch(e -> keepFeeEntryIds.contains(e.getLong("id")));
            if (!keep) {
                deleteIds.add(feeBill.getPkValue());
            }
        }
        if (!deleteIds.isEmpty()) {
            DeleteServiceHelper.delete("cfm_feebill", new QFilter[]{new QFilter("id", "in", deleteIds)});
        }
    }
}
