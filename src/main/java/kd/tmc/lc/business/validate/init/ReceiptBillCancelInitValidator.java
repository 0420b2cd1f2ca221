/*
 * Blocks undoing the initialisation of a received letter of credit once the bills generated from
 * it have moved on. For each record it finds the lc_receipt bill with the same credit number and
 * skips the record if there is none. It then uses the bill-flow tracker to get the lc_present
 * bills made from that receipt. There is an error if there are more of them than the record has
 * present entries, or if any of those present bills has downstream bills of its own.
 */
package kd.tmc.lc.business.validate.init;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceiptBillCancelInitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the credit number and present entries to the fields loaded, so that validate can
        // read them from each data entity.
        List<String> sic = super.getSelector();
        sic.add("creditno");//信用证号
        sic.add("presententry");//交单信息
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject receiptBillInit = dataEntity.getDataEntity();

            DynamicObjectCollection presentEntryList = receiptBillInit.getDynamicObjectCollection("presententry");
            // The count stays 0 when the record has no present entries, so any present bill
            // tracked from the receipt then counts as new.
            int size = 0;
            if(EmptyUtil.isNoEmpty(presentEntryList)){
                size=presentEntryList.size();
            }
            QFilter noqFilter = new QFilter("creditno","=", receiptBillInit.getString("creditno"));
            // Only the id of one lc_receipt bill with this credit number is fetched. If there is
            // none, nothing was generated from this record, so it passes.
            DynamicObject receiptBill = QueryServiceHelper.queryOne("lc_receipt","id",noqFilter.toArray());
            if(EmptyUtil.isEmpty(receiptBill)){
                continue;
            }
            // The tracker result maps each target entity name to a set of bill ids, and only the
            // lc_present set is read. A missing or empty set means no present bills, and the
            // record passes.
            Map<String,HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("lc_receipt",new Long[]{receiptBill.getLong("id")});
            HashSet<Long> presentSet=targetBills.get("lc_present");
            if(EmptyUtil.isNoEmpty(presentSet)){
                // For example, with 2 present entries and 3 tracked present ids, 3 > 2 raises the
                // "new present" error.
                if(presentSet.size()>size){
                    String msg = ResManager.loadKDString("信用证初始化生成的单据有新的交单，不允许反初始化。", "ReceiptBillCancelInitValidator_0", "tmc-lc-business", new Object[0]);
                    this.addErrorMessage(dataEntity, msg);
                    continue;
                }else{
                    // Any target bill of any present bill blocks the record, whatever its entity
                    // type, because only the map's emptiness is checked.
                    targetBills = BFTrackerServiceHelper.findTargetBills("lc_present",presentSet.toArray(new Long[0]));
                    if(targetBills != null && !targetBills.isEmpty()){
                        String msg = ResManager.loadKDString("交单单据发生收款后生成了新的关联单据，不允许反初始化。", "ReceiptBillCancelInitValidator_1", "tmc-lc-business", new Object[0]);
                        this.addErrorMessage(dataEntity, msg);
                        continue;
                    }
                }
            }
        }
    }



}
