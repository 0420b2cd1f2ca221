/*
 * Links arrival bills to their letter of credit when they are saved. With a "confirm" operation
 * variable, each bill is set to confirmed with the current time, and for bills linked to a letter
 * of credit its arrival amount is added to a per-letter-of-credit total. For such bills an
 * endpaydate is also recorded when the letter of credit is negotiating, and credit limit is
 * occupied for protest arrivals. Without "confirm", the old arrival-to-credit relation is deleted
 * instead. Each bill that has a letter of credit then has its relation saved, and the collected
 * totals and dates are written with one updateLetterArr call after the loop.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.lc.common.enums.ArrivalStatusEnum;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * 到单保存时关联信用证关系
 */
public class ArrivalBillSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("arrivalstatus");
        sic.add("lettercredit");
        sic.add("arrivalamount");
        sic.add("arrivalway");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Map<Long, BigDecimal> letterArrMap = new HashMap<>(dataEntities.length);
        Map<Long, Date> letterDateArrMap = new HashMap<>(dataEntities.length);
        for (DynamicObject arrivalBill : dataEntities) {
            DynamicObject letterCredit = arrivalBill.getDynamicObject("lettercredit");
            boolean isLetterCredit = EmptyUtil.isNoEmpty(letterCredit);
            if (getOperationVariable().containsKey("confirm")) {
                // 确认按钮处理
                arrivalBill.set("arrivalstatus", ArrivalStatusEnum.ARRIVAL_CONFIRM.getValue());
                arrivalBill.set("configtime", DateUtils.getCurrentTime());
                if (isLetterCredit) {
                    // Sums the amounts per letter of credit across the batch; for example, two
                    // bills of 100 and 50 on the same credit add 150 to it.
                    BigDecimal arrAmt = letterArrMap.getOrDefault(letterCredit.getLong("id"), BigDecimal.ZERO);
                    letterArrMap.put(letterCredit.getLong("id"), arrAmt.add(arrivalBill.getBigDecimal("arrivalamount")));
                    if (letterCredit.getBoolean("isnegotiating")) {
                        // 存在议付信息
                        letterDateArrMap.put(letterCredit.getLong("id"), arrivalBill.getDate("endpaydate"));
                    }
                    // 拒付到单占用信用证授信
                    if (ArrivalWayEnum.PROTEST.getValue().equals(arrivalBill.getString("arrivalway")))
                        LetterCreditHelper.updateLetterCreditLimit("lc_lettercredit",
                                letterCredit.getLong("id"), arrivalBill, Boolean.TRUE);
                }
            } else {
                // 到单登记单子信息维护时的处理
                LetterCreditHelper.deleteBotpRation("lc_arrival", arrivalBill.getLong("id"),
                        "lc_lettercredit", EmptyUtil.isEmpty(letterCredit) ? 0L : letterCredit.getLong("id"));
            }
            // 保存到单与信用证关系
            if (isLetterCredit)
                TmcBotpHelper.saveRelation("lc_lettercredit", (Long) letterCredit.getPkValue(),
                        "lc_arrival", (Long) arrivalBill.getPkValue());
        }
        // 到单总金额处理
        LetterCreditHelper.updateLetterArr("lc_lettercredit", letterArrMap, letterDateArrMap);
    }
}
