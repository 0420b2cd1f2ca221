// Stand-in for the platform's scheduled pulls of the bank's credit lists (queryCredit, queryCreditReceived).
package bank;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.ebservice.data.PageQueryCreditResult;
import kd.tmc.lc.business.opservice.ebservice.api.EBServiceFacadeImpl;

public final class Pulls {

    private Pulls() {
    }

    /**
     * kind: queryCredit or queryCreditReceived; params: org, bank (bank category id), startdate, enddate (yyyyMMdd,
     * default today), pageNum (default 1), creditNo (queryCredit) / creditno (queryCreditReceived), applicantcreditnum.
     */
    public static PageQueryCreditResult run(String kind, Map<String, String> params) {
        Map<String, String> paraMap = new HashMap<>(params);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        paraMap.putIfAbsent("startdate", today);
        paraMap.putIfAbsent("enddate", today);
        paraMap.putIfAbsent("pageNum", "1");
        PageQueryCreditResult result = new EBServiceFacadeImpl().pageQuery(kind, paraMap);
        if (result == null) {
            throw new KDBizException("unknown pull " + kind);
        }
        return result;
    }
}
