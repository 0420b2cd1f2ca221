/*
 * Reverses an arrival confirmation for each bill, then corrects the letter-of-credit totals. When
 * a lc_arrival_h copy with the same billno exists, fee details are rebuilt from it and its shared
 * properties are copied onto the reloaded bill. The bill is then saved and every history row with
 * that billno is deleted. Otherwise only the status and configtime change. Arrival amounts are
 * subtracted per letter of credit, credit limit is released for protest arrivals, and the totals
 * are written once after the loop.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.LcFeeDetailHelper;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 到单取消确认：
 * 存在历史版本 则用其恢复单据并删除历史版本，不存在历史版本 则修改状态为已登记并清空确认时间
 */
public class ArrivalBillUnArrConfirmService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ArrivalBillUnArrConfirmService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("arrivalway");
        return sic;
    }

    /**
     * These properties are never copied back from the history copy: child collections, identity
     * and number, status, creation and audit fields, and multilanguagetext.
     */
    private static final String[] NO_SAVE_PROPERTYS = new String[]{
            "feedetail", "entrys",
            "id", "seq", "billno",
            "billstatus", "billhead_lk",
            "creator", "creatortime",
            "modifier", "modifytime", "auditor", "auditdate",
            "multilanguagetext", "commitentry"
    };

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<Long, BigDecimal> letterArrMap = new HashMap<>(dataEntities.length);
        for (DynamicObject arrivalBill : dataEntities) {
            String billNo = arrivalBill.getString("billno");
            QFilter filter = new QFilter("billno", "=", billNo);

            // Only the history copy's id is loaded here; the full copy is reloaded below by its
            // primary key and its own entity type name.
            DynamicObject history = TmcDataServiceHelper.loadSingle("lc_arrival_h", "id", filter.toArray());
            DynamicObject arrival = TmcDataServiceHelper.loadSingle(arrivalBill.getLong("id"), "lc_arrival");
            logger.info("history=======================" + EmptyUtil.isNoEmpty(history));
            if (EmptyUtil.isNoEmpty(history)) {
                history = TmcDataServiceHelper.loadSingle(history.getPkValue(), history.getDynamicObjectType().getName());
                // 按历史版本更新费用明细
                LcFeeDetailHelper.updateFeeDetailBill(history, arrival, ProductTypeEnum.LC_ARRIVAL);
                for (IDataEntityProperty property : arrival.getDataEntityType().getProperties()) {
                    String prop = property.getName();
                    if (history.getDataEntityType().getProperties().containsKey(prop)) {
                        // Besides the listed names, any property whose name ends in "_id" is
                        // skipped.
                        if (!Arrays.asList(NO_SAVE_PROPERTYS).contains(prop) && !prop.endsWith("_id")) {
                            arrival.set(prop, history.get(prop));
                        }
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{arrival});
                // Deletes by the billno filter, so all history rows for this billno are removed,
                // not only the one that was loaded.
                DeleteServiceHelper.delete("lc_arrival_h", filter.toArray());
            } else {
                logger.info("update=======================");
                arrival.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_REGISTER.getValue());
                arrival.set("configtime", null);
                logger.info("status=======================" + arrival.getString("arrivalstatus"));
                SaveServiceHelper.update(arrival);
            }
            DynamicObject letterCredit = arrivalBill.getDynamicObject("lettercredit");
            if (EmptyUtil.isNoEmpty(letterCredit)) {
                BigDecimal arrAmt = letterArrMap.getOrDefault(letterCredit.getLong("id"), BigDecimal.ZERO);
                // Amounts are subtracted, so two bills of 100 and 50 on one credit pass -150 for
                // it to updateLetterArr.
                letterArrMap.put(letterCredit.getLong("id"), arrAmt.subtract(arrivalBill.getBigDecimal("arrivalamount")));
                // 拒付未确认释放信用证授信
                if (ArrivalWayEnum.PROTEST.getValue().equals(arrivalBill.getString("arrivalway")))
                    LetterCreditHelper.updateLetterCreditLimit("lc_lettercredit",
                            letterCredit.getLong("id"), arrivalBill, Boolean.FALSE);
            }
        }
        // 到单总金额处理
        LetterCreditHelper.updateLetterArr("lc_lettercredit", letterArrMap);
    }
}
