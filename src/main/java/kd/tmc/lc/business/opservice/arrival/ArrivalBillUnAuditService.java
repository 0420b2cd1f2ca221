/*
 * Undoes the approval of arrival bills. Each bill first has its exceed warning data synchronised
 * through LetterCreditHelper.dealExceed. If the bill goes through the online channel, its bank
 * submission results are then cleared. getSelector loads every field that process and
 * dealOnlineColumnValue read or write.
 */
package kd.tmc.lc.business.opservice.arrival;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.lc.common.enums.ArrivalWayEnum;
import kd.tmc.lc.common.enums.TradeChannelEnum;
import kd.tmc.lc.common.helper.LetterCreditHelper;

/**
 * @Description: 到单单据的反审核操作服务
 */
public class ArrivalBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The three exceed fields feed dealExceed, and the rest are the online fields that
        // dealOnlineColumnValue reads or clears; a field left out here would not be loaded.
        List<String> selectProperties = super.getSelector();
        selectProperties.add("exceedreson");
        selectProperties.add("exceeduser");
        selectProperties.add("exceedtime");
        selectProperties.add("tradechannel");
        selectProperties.add("opetype");
        selectProperties.add("acceptreturnmsg");
        selectProperties.add("acceptsubmittime");
        selectProperties.add("acceptbebankstatus");
        selectProperties.add("returnmsg");
        selectProperties.add("submittime");
        selectProperties.add("bebankstatus");
        selectProperties.add("isresubmit");
        return selectProperties;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject arrivalBill : dataEntities) {
            // 同步预警信息
            LetterCreditHelper.dealExceed(arrivalBill);

            // 到单线上业务处理
            dealOnlineColumnValue(arrivalBill);

        }
    }

    /**
     * Bills on any other channel are left as they are. The operation type decides which of the two
     * sets of submission fields is reset, so it has to be read before it is cleared below.
     */
    private void dealOnlineColumnValue(DynamicObject arrival) {
        if (!TradeChannelEnum.isOnline(arrival.getString("tradechannel"))) {
            return;
        }
        if (ArrivalWayEnum.isAccept(arrival.getString("opetype"))) {
            arrival.set("acceptreturnmsg", null);
            arrival.set("acceptsubmittime", null);
            arrival.set("acceptbebankstatus", null);
        } else {
            arrival.set("returnmsg", null);
            arrival.set("submittime", null);
            arrival.set("bebankstatus", null);
        }
        arrival.set("opetype", null);
        arrival.set("isresubmit", Boolean.FALSE);
    }
}
