/*
 * Adds the arrival-bank records to each test and reads back the bank side's state of a notice, so
 * tests can check both the bill and what the bank recorded.
 */
package kd.tmc.lc.arrbank;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Db;
import kd.tmc.lc.JobTestBase;

/** Loads arrbank/arrivals.json: a registered letter CR1, its online arrivals 2001-2005 and the bank's notices R1-R5. */
abstract class ArrBankBase extends JobTestBase {
    /**
     * Default fields for each arrival in the file; they are added with putIfAbsent, so a record's
     * own value wins.
     */
    private static final Map<String, Object> ARRIVAL = Map.of("org", 100, "lettercredit", 1001, "arrivalbank", 200, "arrivalcurrency", 1,
            "currency", 1, "benefiterother", "Seller", "billstatus", "C", "arrivalstatus", "register", "tradechannel", "online", "doneamount", 0);

    @BeforeEach
    void arrivals() throws Exception {
        JSONObject data = JSON.parseObject(new String(ArrBankBase.class.getResourceAsStream("/arrbank/arrivals.json").readAllBytes(),
                StandardCharsets.UTF_8));
        data.getJSONObject("records").getJSONArray("lc_arrival").forEach(a -> ARRIVAL.forEach(((JSONObject) a)::putIfAbsent));
        load(data.toJSONString());
    }

    /** The bank's state of notice receivedNo (received, accepted, paid, refused). */
    static String notice(String receivedNo) {
        // Takes the first matching row; a receivedNo with no row makes get(0) throw.
        return (String) Db.query("select fstate from t_bank_received where freceivedno = ?", receivedNo).get(0).get("fstate");
    }
}
