/*
 * Runs the letter of credit's bank operations (commitbe, syncstatus, batchsyncstatus, recommitbe,
 * the queryCredit pull, register and the online status update) against the bank books that letters
 * loads with each test. Several tests chain the operations: syncstatus needs the state that
 * commitbe leaves, and register reads the lc_onlineresult rows that a pull stores. results()
 * collects those rows keyed by credit number so the tests can compare them.
 */
package kd.tmc.lc.lcbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import bank.Pulls;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Links;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.lc.JobTestBase;

/** The letter of credit's bank jobs, each run as the start runs it. */
class LcBankJobsTest extends JobTestBase {

    /** Loads the direct-connection setting of org 100 with bank category 1001, the bank's books and the given letters (fields over online defaults). */
    static void letters(String bank, String... letters) throws Exception {
        // Each argument is the inside of a JSON object. Its fields override the defaults, which
        // describe an audited online letter open for sending; for example "\"id\": 1001" gives
        // letter 1001 with billno LC-1001.
        JSONArray lcs = new JSONArray();
        for (String fields : letters) {
            JSONObject lc = JSON.parseObject("""
                {"billstatus": "C", "org": 100, "bank": 200, "currency": 1, "amount": 1000, "tradechannel": "online",
                 "bizdate": "2099-01-31", "creditstatus": "register", "benefiterother": "Seller"}""");
            // putAll runs after the defaults are parsed, so any field given, such as tradechannel
            // offline, replaces the default.
            lc.putAll(JSON.parseObject("{" + fields + "}"));
            lc.putIfAbsent("billno", "LC-" + lc.get("id"));
            lcs.add(lc);
        }
        // The bank argument is placed as is into the credits array, so it must be empty or a
        // comma-separated list of JSON objects like CREDITS.
        load("""
            {"records": {"lc_directconnset": [{"id": 1, "org": 100, "banktype": 1001, "enable": true, "defaultaccount": 300}],
                         "lc_lettercredit": %s},
             "bank": {"accounts": ["6222000011112222"], "credits": [%s]}}""".formatted(lcs, bank));
    }

    static DynamicObject lc(long id) {
        return bill("lc_lettercredit", id);
    }

    /**
     * Three credits on the one listed account. BC-300 opens on 20240301, outside the January range
     * that pull asks for, so only BC-100 and BC-200 should be stored.
     */
    static final String CREDITS = """
        {"accNo": "6222000011112222", "creditNo": "BC-100", "openDate": "20240115", "currency": "CNY", "amount": "500.00", "issuingBankBIC": "BKCHCNBJ"},
        {"accNo": "6222000011112222", "creditNo": "BC-200", "openDate": "20240120", "currency": "CNY", "amount": "700.00", "issuingBankBIC": "BKCHCNBJ"},
        {"accNo": "6222000011112222", "creditNo": "BC-300", "openDate": "20240301", "currency": "CNY", "amount": "1.00", "issuingBankBIC": "BKCHCNBJ"}""";

    static void pull() {
        // Asks for org 100 and bank category 1001 over January 2024, which matches the
        // direct-connection setting that letters loads.
        Pulls.run("queryCredit", Map.of("org", "100", "bank", "1001", "startdate", "20240101", "enddate", "20240131"));
    }

    static Map<String, DynamicObject> results() {
        // A TreeMap keeps keys sorted, so keySet prints in a fixed order; because the map is keyed
        // by credit number, rows that share a number show as one.
        Map<String, DynamicObject> byCreditNo = new java.util.TreeMap<>();
        for (DynamicObject r : QueryServiceHelper.query("lc_onlineresult", "id,creditno,isregister,lcbillno,bank,currencyid,amount,org",
                new QFilter[0])) {
            byCreditNo.put(r.getString("creditno"), r);
        }
        return byCreditNo;
    }

    @Test
    void commitbeSendsTheLetterToTheBank() throws Exception {
        letters("", "\"id\": 1001");
        // A first send should mark the letter BP, store the credit number the bank returns and
        // stamp the submit time.
        assertDone(run("lc_lettercredit", "commitbe", 1001));
        DynamicObject lc = lc(1001);
        assertEquals("BP", lc.getString("bebankstatus"));
        assertEquals("LC000001", lc.getString("creditno"));
        assertNotNull(lc.getDate("submittime"));
    }

    @Test
    void syncstatusAppliesTheBanksStatus() throws Exception {
        letters("", "\"id\": 1001");
        assertDone(run("lc_lettercredit", "commitbe", 1001));
        // syncstatus relies on the BP state left by commitbe; afterwards the bank's TS status is
        // applied and the credit number is unchanged.
        assertDone(run("lc_lettercredit", "syncstatus", 1001));
        assertEquals("TS", lc(1001).getString("bebankstatus"));
        assertEquals("LC000001", lc(1001).getString("creditno"));
    }

    @Test
    void batchsyncstatusSyncsTheSelectedLetters() throws Exception {
        letters("", "\"id\": 1001", "\"id\": 1002", "\"id\": 1003");
        assertDone(run("lc_lettercredit", "commitbe", 1001, 1002));
        // The run targets letter 1003, but selectRowId picks 1002, and only that letter is synced;
        // 1001, also sent, stays at BP.
        assertDone(run("lc_lettercredit", "batchsyncstatus", 1003, "selectRowId=[1002]"));
        assertEquals("TS", lc(1002).getString("bebankstatus"));
        assertEquals("BP", lc(1001).getString("bebankstatus"));
    }

    @Test
    void recommitbeClonesTheRefusedLetter() throws Exception {
        letters("", "\"id\": 1003, \"bebankstatus\": \"TF\", \"returnmsg\": \"refused\", \"amount\": 800");
        load("{\"records\": {\"lc_bizapply\": [{\"id\": 5001, \"billno\": \"AP-1\"}]}}");
        // The link from application 5001 to the refused letter must carry over to the clone, as
        // the last check shows.
        Links.add("lc_bizapply", 5001L, "lc_lettercredit", 1003L);
        assertDone(run("lc_lettercredit", "recommitbe", 1003));
        assertTrue(lc(1003).getBoolean("isresubmit"));
        // The clone is found by resubmitsrcno, which holds the refused letter's billno.
        DynamicObject clone = QueryServiceHelper.queryOne("lc_lettercredit", "id,billno,billstatus,creditstatus,bebankstatus,returnmsg,amount",
                new QFilter[]{new QFilter("resubmitsrcno", "=", "LC-1003")});
        assertEquals("A", clone.getString("billstatus"));
        assertEquals("register", clone.getString("creditstatus"));
        // Concatenating both fields and expecting "" requires each to be an empty string, so the
        // clone carries neither the bank status nor the refusal text.
        assertEquals("", clone.getString("bebankstatus") + clone.getString("returnmsg"));
        assertFalse(clone.getString("billno").isEmpty() || "LC-1003".equals(clone.getString("billno")));
        assertEquals(0, clone.getBigDecimal("amount").compareTo(new java.math.BigDecimal(800)));
        assertTrue(Links.sources("lc_lettercredit", clone.getLong("id")).get("lc_bizapply").contains(5001L));
    }

    @Test
    void queryCreditStoresTheBanksCredits() throws Exception {
        letters(CREDITS, "\"id\": 1006, \"tradechannel\": \"offline\", \"creditno\": \"BC-200\", \"bizdate\": \"2024-01-20\"");
        // A second pull of the same range must still leave only the two in-range credits.
        pull();
        pull();
        Map<String, DynamicObject> results = results();
        assertEquals("[BC-100, BC-200]", results.keySet().toString());
        DynamicObject bc100 = results.get("BC-100");
        // BC-100 matches no letter, so it is unregistered; its bank and currency map to 200 and 1
        // from the loaded books.
        assertFalse(bc100.getBoolean("isregister"));
        assertEquals(200L, bc100.getLong("bank"));
        assertEquals(1L, bc100.getLong("currencyid"));
        assertEquals(0, bc100.getBigDecimal("amount").compareTo(new java.math.BigDecimal(500)));
        // BC-200 matches offline letter 1006 by credit number, so it is marked registered and
        // points at LC-1006.
        assertTrue(results.get("BC-200").getBoolean("isregister"));
        assertEquals("LC-1006", results.get("BC-200").getString("lcbillno"));
    }

    @Test
    void queryCreditKeepsTheEarlierPagesOfASync() throws Exception {
        StringBuilder credits = new StringBuilder(CREDITS);
        // "%02d" yields BC-401 to BC-419, all opened on 20240102 and so in range; with BC-100 and
        // BC-200 that makes 21 credits.
        for (int i = 1; i <= 19; i++) {
            credits.append(", {\"accNo\": \"6222000011112222\", \"creditNo\": \"BC-4%02d\", \"openDate\": \"20240102\"}".formatted(i));
        }
        letters(credits.toString());
        pull();
        Pulls.run("queryCredit", Map.of("org", "100", "bank", "1001", "startdate", "20240101", "enddate", "20240131", "pageNum", "2"));
        // The second pull asks for page 2, and all 21 rows must remain, so fetching a later page
        // must not drop rows stored from the first.
        assertEquals(21, results().size());
    }

    @Test
    void registerMakesOrUpdatesTheLetter() throws Exception {
        letters(CREDITS, "\"id\": 1006, \"tradechannel\": \"offline\", \"creditno\": \"BC-200\", \"bizdate\": \"2024-01-01\"");
        pull();
        Map<String, DynamicObject> results = results();
        // Registers both results in one run: BC-100 has no letter yet, and BC-200 already matches
        // letter 1006.
        assertDone(run("lc_onlineresult", "register", results.get("BC-100").getLong("id"), results.get("BC-200").getLong("id")));
        results = results();
        DynamicObject made = QueryServiceHelper.queryOne("lc_lettercredit", "id,billno,org,amount,creditstatus,datasources",
                new QFilter[]{new QFilter("creditno", "=", "BC-100")});
        // The new letter for BC-100 takes org 100, the credit's amount of 500 and datasources
        // bank, and its billno is written back onto the result.
        assertEquals(100L, made.getLong("org"));
        assertEquals("register", made.getString("creditstatus"));
        assertEquals("bank", made.getString("datasources"));
        assertEquals(0, made.getBigDecimal("amount").compareTo(new java.math.BigDecimal(500)));
        assertEquals(made.getString("billno"), results.get("BC-100").getString("lcbillno"));
        assertTrue(results.get("BC-100").getBoolean("isregister"));
        assertEquals("LC-1006", results.get("BC-200").getString("lcbillno"));
        assertEquals("bank", lc(1006).getString("datasources"));
        // Register replaced letter 1006's bizdate of 2024-01-01 with BC-200's open date 20240120
        // and set the letter's source to bank.
        assertEquals("2024-01-20", new java.text.SimpleDateFormat("yyyy-MM-dd").format(lc(1006).getDate("bizdate")));
    }

    @Test
    void updateStatSaveSetsTheUnconfirmedLetter() throws Exception {
        letters("", "\"id\": 1007, \"bebankstatus\": \"NC\", \"returnmsg\": \"timeout\"");
        load("""
            {"records": {"lc_onlineupdatestat": [{"id": 1, "billno": "UP-1", "billtype": "lc_lettercredit",
              "entryentity": [{"srcid": 1007, "statusnew": "TS", "creditno": "NC-1"}]}]}}""");
        // Saving the update bill applies its entry to source letter 1007, which sits at NC: status
        // TS, credit number NC-1, return message cleared, and the update bill itself ends at
        // status C.
        assertDone(run("lc_onlineupdatestat", "save", 1));
        assertEquals("TS", lc(1007).getString("bebankstatus"));
        assertEquals("NC-1", lc(1007).getString("creditno"));
        assertEquals("", lc(1007).getString("returnmsg"));
        assertEquals("C", bill("lc_onlineupdatestat", 1).getString("billstatus"));
    }
}
