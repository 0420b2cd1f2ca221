/*
 * Drives operations on arrival bills end to end, starting from the bills in /arrival/bills.json,
 * and checks both successful results and the exact refusal messages. Each test reloads that
 * fixture and may add bills from inline JSON records. It then runs an operation, named by entity
 * and operation key, either on ids or on an edited in-memory bill. Finally it reads bills back to
 * check status fields, the totals on letter of credit 1001, the credit-limit use rows and the
 * business-flow links from letter of credit to arrival. Several tests chain operations, so later
 * assertions rely on the earlier steps having succeeded.
 */
package kd.tmc.lc.arrival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Db;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.lc.JobTestBase;

/** Jobs on the arrival bill: 2001 registered protest arrival, 2002 confirmed offline, 2003 confirmed online (LC 1001 with a limit). */
class ArrivalJobsTest extends JobTestBase {
    /**
     * Runs before every test, so each test starts from the same fixture and adds its own records
     * on top.
     */
    @BeforeEach
    void bills() throws Exception {
        // Decodes the resource bytes explicitly as UTF-8 rather than with the platform charset.
        load(new String(getClass().getResourceAsStream("/arrival/bills.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Asks the business-flow tracker which lc_arrival bills sit downstream of the given letter of
     * credit; getOrDefault returns an empty set when there are none, so the contains checks never
     * meet null.
     */
    private static Set<Long> arrivalsOf(long lcId) {
        return BFTrackerServiceHelper.findTargetBills("lc_lettercredit", new Long[]{lcId}).getOrDefault("lc_arrival", new java.util.HashSet<>());
    }

    /**
     * Normalises an amount on letter of credit 1001 so that 600.00 and 600 both equal "600";
     * toPlainString is needed because 100 stripped of zeros is 1E+2.
     */
    private static String lc(String field) {
        return bill("lc_lettercredit", 1001).getBigDecimal(field).stripTrailingZeros().toPlainString();
    }

    /**
     * Reads the credit-limit use table directly by bill type and id; an empty list means the
     * arrival holds no limit.
     */
    private static List<Map<String, Object>> limitUse(long arrivalId) {
        return Db.query("select foccupyamt, fconfirmamt from t_fbp_creditlimituse where fbilltype = 'lc_arrival' and fbillid = ?", arrivalId);
    }

    @Test
    void saveRebuildsLink() throws Exception {
        // Arrival 2005 has amount 0 and status A, and save accepts it in that state.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2005, \"billno\": \"AR-5\", \"billstatus\": \"A\", \"org\": 100, \"lettercredit\": 1001,"
                + " \"arrivalamount\": 0, \"arrivalcurrency\": 1}]}}");
        assertDone(run("lc_arrival", "save", 2005));
        assertTrue(arrivalsOf(1001).contains(2005L));
        DynamicObject arrival = bill("lc_arrival", 2005);
        // Moves the bill to letter of credit 1002 and saves again; the two checks below confirm
        // the new link exists and the old one is gone.
        arrival.set("lettercredit", 1002L);
        assertDone(run("lc_arrival", "save", arrival));
        assertTrue(arrivalsOf(1002).contains(2005L));
        assertTrue(!arrivalsOf(1001).contains(2005L));
        // Reads the saved bill again before the next edit; with status C, the zero amount is no
        // longer accepted and save returns the required-amount message.
        arrival = bill("lc_arrival", 2005);
        arrival.set("billstatus", "C");
        assertRefused(run("lc_arrival", "save", arrival), "请填写“金额”。");
    }

    @Test
    void arrConfirmAddsTotalsAndOccupiesLimit() {
        // confirm=true is passed to the operation as a key=value option string.
        assertDone(run("lc_arrival", "arrconfirm", 2001, "confirm=true"));
        DynamicObject arrival = bill("lc_arrival", 2001);
        assertEquals("confirm", arrival.getString("arrivalstatus"));
        assertNotNull(arrival.getDate("configtime"));
        // Confirming 2001 adds its 300 to the confirmed total (300 to 600) and takes it from the
        // not-arrived amount (800 to 500); in both states checked here, the two sum to 1100.
        assertEquals("600", lc("totalarramount"));
        assertEquals("500", lc("notarramount"));
        // Compares with compareTo so the stored scale does not matter; only the first limit-use
        // row is read.
        assertEquals(0, new BigDecimal("136.36").compareTo((BigDecimal) limitUse(2001).get(0).get("foccupyamt")));
        assertTrue(arrivalsOf(1001).contains(2001L));
    }

    @Test
    void arrConfirmRefusals() {
        // Sets the in-memory amount above the 300 cap and passes the edited object to the run
        // instead of an id, which triggers the cap message.
        DynamicObject arrival = bill("lc_arrival", 2001);
        arrival.set("arrivalamount", new BigDecimal("301"));
        assertRefused(run("lc_arrival", "arrconfirm", arrival, "confirm=true"), "不能超过到单金额[300.00]");
        // 2002 is already confirmed, so the rule that only registered arrivals can be confirmed
        // refuses it.
        assertRefused(run("lc_arrival", "arrconfirm", 2002, "confirm=true"), "只有到单状态为到单已登记，才可以进行确认。");
        // Neither refusal changes the letter's total, which stays at its fixture value of 300.
        assertEquals("300", lc("totalarramount"));
    }

    @Test
    void unArrConfirmReversesConfirm() {
        assertDone(run("lc_arrival", "arrconfirm", 2001, "confirm=true"));
        // The checks below show that unconfirm undoes each effect checked in the confirm test,
        // including deleting the limit-use row.
        assertDone(run("lc_arrival", "unarrconfirm", 2001));
        DynamicObject arrival = bill("lc_arrival", 2001);
        assertEquals("register", arrival.getString("arrivalstatus"));
        assertNull(arrival.getDate("configtime"));
        assertEquals("300", lc("totalarramount"));
        assertEquals("800", lc("notarramount"));
        assertTrue(limitUse(2001).isEmpty());
        // 2003 came through the bank direct channel, so cancelling its confirmation is refused.
        assertRefused(run("lc_arrival", "unarrconfirm", 2003), "银企直联的到单单据，不允许取消到单确认。");
    }

    @Test
    void unArrConfirmRestoresHistory() throws Exception {
        // History record 3002 (bill number AR-2) holds the values that unconfirming 2002 is
        // expected to restore, including its fee row.
        load("{\"records\": {\"lc_arrival_h\": [{\"id\": 3002, \"billno\": \"AR-2\", \"billstatus\": \"A\", \"arrivalstatus\": \"register\","
                + " \"benefiterother\": \"Old seller\", \"arrivalamount\": 200, \"todoamount\": 200,"
                + " \"feedetail\": [{\"feebillnum\": \"F1\", \"feeamt\": 5}]}]}}");
        assertDone(run("lc_arrival", "unarrconfirm", 2002));
        DynamicObject arrival = bill("lc_arrival", 2002);
        assertEquals("register", arrival.getString("arrivalstatus"));
        assertEquals("Old seller", arrival.getString("benefiterother"));
        assertEquals("C", arrival.getString("billstatus"));
        assertEquals("F1", arrival.getDynamicObjectCollection("feedetail").get(0).getString("feebillnum"));
        // The total falls by 200, from 300 to 100, once 2002 is no longer confirmed.
        assertEquals("100", lc("totalarramount"));
        // The history record is used up: no lc_arrival_h rows remain afterwards.
        assertEquals(0, Orm.load("lc_arrival_h", new QFilter[0]).length);
    }

    @Test
    void submitStampsExceedAndUnsubmitClearsIt() throws Exception {
        // Arrival 2005 carries every field that submit checks; trancode is a JSON string, so
        // 012345 keeps its leading zero and has six digits.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2005, \"billno\": \"AR-5\", \"billstatus\": \"A\", \"org\": 100, \"lettercredit\": 1001,"
                + " \"arrivalamount\": 100, \"arrivalcurrency\": 1, \"arrivaltype\": \"credit\", \"tradechannel\": \"offline\","
                + " \"benefiterother\": \"Seller\", \"endpaydate\": \"2030-01-31\", \"trancode\": \"012345\"}]}}");
        // The exceedreson option supplies the reason, and submit stamps it together with the user
        // whose id is 1 and a time.
        assertDone(run("lc_arrival", "submit", 2005, "exceedreson=over"));
        DynamicObject arrival = bill("lc_arrival", 2005);
        assertEquals("B", arrival.getString("billstatus"));
        assertEquals("over", arrival.getString("exceedreson"));
        assertEquals(1L, arrival.getDynamicObject("exceeduser").getLong("id"));
        assertNotNull(arrival.getDate("exceedtime"));
        // Submitting also links the arrival to its letter of credit.
        assertTrue(arrivalsOf(1001).contains(2005L));
        // Unsubmit returns the bill to status A and clears all three exceed stamps.
        assertDone(run("lc_arrival", "unsubmit", 2005));
        arrival = bill("lc_arrival", 2005);
        assertEquals("A", arrival.getString("billstatus"));
        assertTrue(arrival.getString("exceedreson").isEmpty());
        assertNull(arrival.getDynamicObject("exceeduser"));
        assertNull(arrival.getDate("exceedtime"));
        // Five digits fail the six-digit transaction-code rule.
        arrival.set("trancode", "12345");
        assertRefused(run("lc_arrival", "submit", arrival), "交易编码必须为6位数字。");
    }

    @Test
    void auditThenUnauditClearsBankFields() throws Exception {
        // Arrival 2006 is online, with bank result fields, a submit time and a resubmit flag set;
        // audit followed by unaudit must clear them.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2006, \"billno\": \"AR-6\", \"billstatus\": \"B\", \"org\": 100, \"arrivalamount\": 100,"
                + " \"arrivalstatus\": \"register\", \"tradechannel\": \"online\", \"opetype\": \"payment\", \"bebankstatus\": \"TF\","
                + " \"returnmsg\": \"refused\", \"submittime\": \"2024-01-02\", \"isresubmit\": true}]}}");
        assertDone(run("lc_arrival", "audit", 2006));
        assertDone(run("lc_arrival", "unaudit", 2006));
        DynamicObject arrival = bill("lc_arrival", 2006);
        assertEquals("A", arrival.getString("billstatus"));
        // Concatenating the three fields checks that all of them are empty at once; a null field
        // would appear as "null" and fail the check.
        assertEquals("", arrival.getString("bebankstatus") + arrival.getString("returnmsg") + arrival.getString("opetype"));
        assertNull(arrival.getDate("submittime"));
        // 2002 is confirmed rather than registered, so unaudit is refused.
        assertRefused(run("lc_arrival", "unaudit", 2002), "单据状态必须为已审核&到单状态必须为到单已登记才能反审核。");
    }

    @Test
    void buyerIntPush() throws Exception {
        // Pushes one lc_buyerint bill from arrival 2002, carrying the amount 200.
        assertDone(run("lc_arrival", "buyerint", 2002));
        DynamicObject[] pushed = Orm.load("lc_buyerint", new QFilter[0]);
        assertEquals(1, pushed.length);
        assertEquals(2002L, pushed[0].getDynamicObjectCollection("entry").get(0).getDynamicObject("arrival").getLong("id"));
        assertEquals(0, new BigDecimal("200").compareTo(pushed[0].getBigDecimal("amount")));
        // the pushed bill is saved through its save operation: numbered, and written back to the arrival
        assertFalse(pushed[0].getString("billno").isEmpty());
        assertEquals(pushed[0].getPkValue(), bill("lc_arrival", 2002).get("buyerintid"));
        // A second push for the same arrival is refused because the arrival is now marked.
        assertRefused(run("lc_arrival", "buyerint", 2002), "没有操作过买方付息才允许执行买方付息。");
        // Arrival 2010 already points at buyer-interest bill 99; it is refused by its arrival
        // number AN-10, and the pushed count stays at one.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2010, \"billno\": \"AR-10\", \"billstatus\": \"C\", \"org\": 100, \"arrivalno\": \"AN-10\","
                + " \"arrivalstatus\": \"confirm\", \"todoamount\": 10, \"buyerintid\": 99}]}}");
        assertRefused(run("lc_arrival", "buyerint", 2010), "AN-10已操作买方付息，请检查后重试。");
        assertEquals(1, Orm.load("lc_buyerint", new QFilter[0]).length);
        // Arrival 2007 belongs to org 101 and is pushed together with 2002; the whole batch is
        // refused by the rule that all arrivals must match.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2007, \"billno\": \"AR-7\", \"billstatus\": \"C\", \"org\": 101, \"arrivalamount\": 100,"
                + " \"arrivalcurrency\": 1, \"arrivalstatus\": \"confirm\", \"tradechannel\": \"offline\", \"benefiterother\": \"Seller\"}]}}");
        assertRefused(run("lc_arrival", "buyerint", 2002, 2007), "所有到单的开证人、受益人、到单行、到单币种均一致才允许执行买方付息。");
    }

    @Test
    void financAndUnfinanc() throws Exception {
        // 2002 can be financed as it stands in the fixture.
        assertDone(run("lc_arrival", "financ", 2002));
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2008, \"billno\": \"AR-8\", \"billstatus\": \"C\", \"org\": 100, \"arrivalamount\": 100,"
                + " \"arrivalstatus\": \"confirm\", \"todoamount\": 100, \"lockamount\": 100, \"isfinancapply\": true}]}}");
        assertRefused(run("lc_arrival", "financ", 2008), "到单可融资金额为0，无法操作融资。");
        assertDone(run("lc_arrival", "unfinanc", 2008));
        // 2002 has no financing applied, so releasing financing is refused.
        assertRefused(run("lc_arrival", "unfinanc", 2002), "未进行交单融资，不能操作融资释放。");
    }

    @Test
    void unPayConfirm() throws Exception {
        // Arrival 2009 is paid offline with payment confirmed, which unpayconfirm accepts; 2003 is
        // online and is refused.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 2009, \"billno\": \"AR-9\", \"billstatus\": \"C\", \"org\": 100, \"arrivalamount\": 100,"
                + " \"arrivalstatus\": \"pay\", \"tradechannel\": \"offline\", \"ispayconfig\": true}]}}");
        assertDone(run("lc_arrival", "unpayconfirm", 2009));
        assertRefused(run("lc_arrival", "unpayconfirm", 2003), "银企直联的到单单据，不允许取消付款确认。");
    }

    @Test
    void payConfirm() throws Exception {
        // The two pay confirms share ids with arrivals 2002 and 2003; 150 passes and 101 is
        // refused as more than the unpaid amount.
        load("{\"records\": {\"lc_payconfig\": [{\"id\": 2002, \"arrivalno\": \"AN-2\", \"arrpayamount\": 150, \"arrivalcurrency\": 1},"
                + " {\"id\": 2003, \"arrivalno\": \"AN-3\", \"arrpayamount\": 101, \"arrivalcurrency\": 1}]}}");
        assertDone(run("lc_payconfig", "confirm", 2002));
        assertRefused(run("lc_payconfig", "confirm", 2003), "到单付款金额不能大于未付款金额。");
    }

    @Test
    void preArrivalSubmit() throws Exception {
        // Credit type 60 is added so both pre-arrivals reference an existing record; 4002 leaves
        // out amount and must be refused.
        load("{\"records\": {\"cfm_credittype\": [{\"id\": 60, \"number\": \"CT\"}], \"lc_prearrival\": ["
                + "{\"id\": 4001, \"billno\": \"PA-1\", \"billstatus\": \"A\", \"org\": 100, \"arrivaltype\": \"credit\", \"lettercredit\": 1001,"
                + " \"currency\": 1, \"amount\": 100, \"credittype\": 60},"
                + "{\"id\": 4002, \"billno\": \"PA-2\", \"billstatus\": \"A\", \"org\": 100, \"arrivaltype\": \"credit\", \"lettercredit\": 1001,"
                + " \"currency\": 1, \"credittype\": 60}]}}");
        assertDone(run("lc_prearrival", "submit", 4001));
        assertEquals("B", bill("lc_prearrival", 4001).getString("billstatus"));
        // The pre-arrival message uses ASCII quotes, unlike the arrival save message.
        assertRefused(run("lc_prearrival", "submit", 4002), "请填写\"金额\"。");
    }
}
