/*
 * Checks the letter-of-credit and receipt init bills through their save, delete, finishinit and
 * cancelinit operations, and reads every table and link each one writes. Each test starts from the
 * /init/bills.json fixture, and some tests load extra JSON records on top of it. finishinit turns
 * an init bill into a live letter or receipt with its own arrival or present bills, credit-limit
 * use, guarantee use and links, and cancelinit must undo all of that. The refusal tests check both
 * the message and that nothing was left half written.
 */
package kd.tmc.lc.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Db;
import kd.bos.host.Links;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.lc.JobTestBase;

class InitJobsTest extends JobTestBase {
    @BeforeEach
    void bills() throws Exception {
        // Runs before every test, so each one starts from the same init bills, such as 5001 and
        // 6001, that the finish and cancel tests use.
        load(new String(getClass().getResourceAsStream("/init/bills.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    static DynamicObject[] byCreditNo(String entity, String creditNo) {
        // Matches on creditno because finishinit gives the new letter or receipt a fresh bill
        // number, so the credit number is the lookup key; an empty array means no bill was made.
        return Orm.load(entity, new QFilter[]{new QFilter("creditno", "=", creditNo)});
    }

    static void assertAmount(String expected, Object actual) {
        // Uses compareTo rather than equals so scale is ignored: "500" matches a stored 500.00,
        // which BigDecimal.equals would reject. The message lambda runs only when the check fails.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), () -> expected + " <> " + actual);
    }

    static List<Map<String, Object>> rows(String sql, Object... params) {
        // Reads the raw tables for data such as credit-limit use and surety links, which the tests
        // do not load as entities.
        return Db.query(sql, params);
    }

    @Test
    void initSaveAndDeletePassOverInitBillsButWriteBackThePayBill() throws Exception {
        load("""
            {"records": {"lc_lettercredit_init": [{"id": 5002, "billno": "LCI-2", "org": 100, "bank": 200, "currency": 1, "amount": 100,
              "creditamount": 100, "creditno": "CNI2", "creditlimit": 50, "billstatus": "A", "billentry": [{"e_billtype": "cas_paybill", "e_billid": 70}]}]}}
            """);
        // Save must write the init bill's number and status onto the pay bill it names, yet record
        // no credit-limit use for the init bill even though creditlimit 50 is set.
        assertDone(run("lc_lettercredit_init", "save", 5002));
        assertEquals("LCI-2", bill("cas_paybill", 70).getString("lcbillno"));
        assertEquals("A", bill("cas_paybill", 70).getString("lcbillstatus"));
        assertNull(CreditLimitServiceHelper.getCreditUseBill(5002, "lc_lettercredit_init"));
        assertDone(run("lc_lettercredit_init", "delete", 5002));
        assertNull(bill("lc_lettercredit_init", 5002));
        // Deleting the init bill releases the pay bill by clearing lcbillno to an empty string.
        assertEquals("", bill("cas_paybill", 70).getString("lcbillno"));
    }

    @Test
    void initSaveRefusesAPayBillThatIsMissingOrHeldByAnother() throws Exception {
        load("""
            {"records": {"cas_paybill": [{"id": 71, "billno": "PAY-71", "lcbillno": "LC-X"}],
             "lc_lettercredit_init": [{"id": 5003, "billno": "LCI-3", "org": 100, "bank": 200, "currency": 1, "amount": 100, "billstatus": "A",
               "billentry": [{"e_billtype": "cas_paybill", "e_billid": 79}]},
              {"id": 5004, "billno": "LCI-4", "org": 100, "bank": 200, "currency": 1, "amount": 100, "billstatus": "A",
               "billentry": [{"e_billtype": "cas_paybill", "e_billid": 71}]}]}}
            """);
        // Bill 5003 points at pay bill 79, which the records lack; bill 5004 points at pay bill
        // 71, which LC-X already holds.
        assertRefused(run("lc_lettercredit_init", "save", 5003), "付款处理单79不存在。");
        assertRefused(run("lc_lettercredit_init", "save", 5004), "付款处理单PAY-71已关联开证处理LC-X。");
        // The refused save must leave the existing claim on pay bill 71 untouched.
        assertEquals("LC-X", bill("cas_paybill", 71).getString("lcbillno"));
    }

    @Test
    void letterCreditFinishInitThenCancelInit() {
        // finishinit marks the init bill done and builds a live letter under a new bill number,
        // found here by its credit number CNI1.
        assertDone(run("lc_lettercredit_init", "finishinit", 5001));
        assertEquals("C", bill("lc_lettercredit_init", 5001).getString("billstatus"));
        DynamicObject lc = byCreditNo("lc_lettercredit", "CNI1")[0];
        long lcId = lc.getLong("id");
        assertEquals("C", lc.getString("billstatus"));
        assertTrue(lc.getBoolean("isinit") && lc.getBoolean("issurety"));
        assertEquals("offline", lc.getString("tradechannel"));
        assertEquals("hand", lc.getString("datasources"));
        assertTrue(lc.getString("billno").length() > 0 && !"LCI-1".equals(lc.getString("billno")));
        assertAmount("500", lc.get("totalarramount"));
        assertAmount("600", lc.get("notarramount"));
        assertAmount("100", lc.get("totalsuretymoney"));
        // Each arrival entry becomes its own lc_arrival bill, and each is also linked to the
        // letter, which is how cancelinit later finds and removes them.
        DynamicObject[] arrivals = Orm.load("lc_arrival", new QFilter[]{new QFilter("lettercredit", "=", lcId)});
        assertEquals(2, arrivals.length);
        assertEquals(2, Links.targets("lc_lettercredit", new Object[]{lcId}).get("lc_arrival").size());
        for (DynamicObject arrival : arrivals) {
            boolean first = "AR1".equals(arrival.getString("arrivalno"));
            assertEquals("C", arrival.getString("billstatus"));
            assertTrue(arrival.getBoolean("isinit"));
            // The fully done arrival AR1 ends as paid with nothing left to do, and the other stays
            // at confirm with 150 still to do.
            assertEquals(first ? "pay" : "confirm", arrival.getString("arrivalstatus"));
            assertAmount(first ? "0" : "150", arrival.get("todoamount"));
        }
        // occupied: creditamount 1000 - done 350 * 1000 / 1100 = 681.82, confirmed at once
        Map<String, Object> use = rows("select * from t_fbp_creditlimituse where fbillid = ?", lcId).get(0);
        // Traced: 350 * 1000 = 350000, divided by 1100 is 318.18 to two places, and 1000 - 318.18
        // = 681.82; occupied and confirmed amounts must match.
        assertAmount("681.82", use.get("foccupyamt"));
        assertAmount("681.82", use.get("fconfirmamt"));
        assertEquals("1", rows("select fconfirmed from t_fbp_guaranteeuse where fbillid = ?", lcId).get(0).get("fconfirmed"));
        // The letter also records guarantee use, marked confirmed, and one surety link to surety
        // bill 9001.
        assertEquals(1, rows("select * from t_host_suretylink where fbillid = ? and fsuretybillid = 9001", lcId).size());

        // cancelinit must reverse each of the writes checked above.
        assertDone(run("lc_lettercredit_init", "cancelinit", 5001));
        assertEquals("A", bill("lc_lettercredit_init", 5001).getString("billstatus"));
        assertNull(bill("lc_lettercredit", lcId));
        assertEquals(0, Orm.load("lc_arrival", new QFilter[]{new QFilter("lettercredit", "=", lcId)}).length);
        // The credit-limit use row stays, because get(0) needs it, but its occupied amount drops
        // to zero; the guarantee use and surety link rows are removed outright.
        assertAmount("0", rows("select foccupyamt from t_fbp_creditlimituse where fbillid = ?", lcId).get(0).get("foccupyamt"));
        assertEquals(0, rows("select * from t_fbp_guaranteeuse where fbillid = ?", lcId).size());
        assertEquals(0, rows("select * from t_host_suretylink where fbillid = ?", lcId).size());
        assertTrue(Links.targets("lc_lettercredit", new Object[]{lcId}).isEmpty());
    }

    @Test
    void letterCreditFinishInitCreditLimitBranches() throws Exception {
        load("""
            {"records": {"fbp_creditlimit": [{"id": 51, "amount": 100}], "cfm_creditlimit": [{"id": 51, "number": "CL-51"}],
             "lc_lettercredit_init": [{"id": 5005, "billno": "LCI-5", "org": 100, "currency": 1, "amount": 400, "creditamount": 400,
               "creditno": "CNI5", "creditlimit": 50, "billstatus": "A"},
              {"id": 5006, "billno": "LCI-6", "org": 100, "currency": 1, "amount": 400, "creditamount": 400, "creditno": "CNI6",
               "creditlimit": 51, "billstatus": "A", "arrivalentry": [{"a_arrivalno": "AR6", "a_arrivalamount": 100, "a_doneamount": 100}]},
              {"id": 5007, "billno": "LCI-7", "org": 100, "currency": 1, "amount": 400, "creditno": "CNI7", "billstatus": "A"}]}}
            """);
        // no arrival entry: the whole credit amount is occupied
        assertDone(run("lc_lettercredit_init", "finishinit", 5005));
        long lcId = byCreditNo("lc_lettercredit", "CNI5")[0].getLong("id");
        // With no arrival entry nothing is deducted, so the confirmed amount equals the full
        // creditamount of 400.
        assertAmount("400", rows("select fconfirmamt from t_fbp_creditlimituse where fbillid = ?", lcId).get(0).get("fconfirmamt"));
        // a limit too small for 400 - 100 = 300: the whole finish is undone
        assertRefused(run("lc_lettercredit_init", "finishinit", 5006), "不足");
        // The refusal rolls back the whole finish: the init bill stays at A, and neither the
        // letter nor arrival AR6 exists.
        assertEquals("A", bill("lc_lettercredit_init", 5006).getString("billstatus"));
        assertEquals(0, byCreditNo("lc_lettercredit", "CNI6").length);
        assertEquals(0, Orm.load("lc_arrival", new QFilter[]{new QFilter("arrivalno", "=", "AR6")}).length);
        // cancel of a bill never finished only resets it
        assertDone(run("lc_lettercredit_init", "cancelinit", 5007));
        // Bill 5007 was never finished, so cancelinit only resets its status and must not touch
        // the letter made from 5005.
        assertEquals("A", bill("lc_lettercredit_init", 5007).getString("billstatus"));
        assertEquals(1, byCreditNo("lc_lettercredit", "CNI5").length);
    }

    @Test
    void receiptFinishInitThenCancelInit() {
        // The receipt side follows the same flow: present entries become lc_present bills linked
        // to the receipt.
        assertDone(run("lc_receipt_init", "finishinit", 6001));
        assertEquals("C", bill("lc_receipt_init", 6001).getString("billstatus"));
        DynamicObject receipt = byCreditNo("lc_receipt", "RCN1")[0];
        long id = receipt.getLong("id");
        assertEquals("C", receipt.getString("billstatus"));
        assertTrue(receipt.getBoolean("isinit"));
        assertAmount("500", receipt.get("totalarramount"));
        assertAmount("600", receipt.get("notarramount"));
        DynamicObject[] presents = Orm.load("lc_present", new QFilter[]{new QFilter("lettercredit", "=", id)});
        assertEquals(2, presents.length);
        assertEquals(2, Links.targets("lc_receipt", new Object[]{id}).get("lc_present").size());
        for (DynamicObject present : presents) {
            boolean first = "P1".equals(present.getString("arrivalno"));
            assertEquals("C", present.getString("billstatus"));
            assertTrue(present.getBoolean("isinit"));
            // The fully done present P1 ends as received with nothing to do, and the other waits
            // at confirm with 150 to do.
            assertEquals(first ? "receipt" : "confirm", present.getString("arrivalstatus"));
            assertAmount(first ? "0" : "150", present.get("todoamount"));
        }

        assertDone(run("lc_receipt_init", "cancelinit", 6001));
        assertEquals("A", bill("lc_receipt_init", 6001).getString("billstatus"));
        assertNull(bill("lc_receipt", id));
        // An empty filter loads every lc_present, so this shows that cancelinit removed all
        // presents and not just some of them.
        assertEquals(0, Orm.load("lc_present", new QFilter[0]).length);
    }

    @Test
    void receiptFinishInitRefusals() throws Exception {
        load("""
            {"records": {"lc_receipt": [{"id": 6100, "billno": "R-0", "org": 100, "creditno": "RCN1"}],
             "lc_receipt_init": [{"id": 6002, "billno": "RI-2", "org": 100, "amount": 10, "creditno": "RCN2", "isforward": true, "billstatus": "A"},
              {"id": 6003, "billno": "RI-3", "org": 100, "amount": 10, "creditno": "RCN3", "billstatus": "A",
               "presententry": [{"p_presentno": "PX", "p_presentamount": 1, "p_doneamount": 0}, {"p_presentno": "PX", "p_presentamount": 1, "p_doneamount": 0}]}]}}
            """);
        // Receipt 6100 already uses credit number RCN1, the one that init bill 6001 would create.
        assertRefused(run("lc_receipt_init", "finishinit", 6001), "RCN1信用证号已存在数据。");
        // Bill 6002 is marked forward but has no forward days.
        assertRefused(run("lc_receipt_init", "finishinit", 6002), "远期打开，远期天数不能为空。");
        // In a batch run, the duplicate-credit refusal for 6001 still appears alongside 6002.
        assertRefused(run("lc_receipt_init", "finishinit", 6002, 6001), "RCN1信用证号已存在数据。");
        // Two present entries share the number PX.
        assertRefused(run("lc_receipt_init", "finishinit", 6003), "交单编号PX有重复数据。");
        // Only the preloaded receipt 6100 exists, so no refused bill left a half-made receipt
        // behind, and 6001 stays at status A.
        assertEquals(1, Orm.load("lc_receipt", new QFilter[0]).length);
        assertEquals("A", bill("lc_receipt_init", 6001).getString("billstatus"));
    }

    @Test
    void receiptCancelInitRefusesNewPresentsUntilTheyAreDeleted() throws Exception {
        // a second bill of the batch is checked too
        load("""
            {"records": {"lc_receipt_init": [{"id": 6004, "billno": "RI-4", "org": 100, "currency": 1, "amount": 100, "amountscaleupper": 0,
              "creditno": "RCN4", "billstatus": "A", "presententry": [{"p_presentno": "P4", "p_presentamount": 50, "p_doneamount": 0}]}]}}
            """);
        // Both bills are finished in one batch. A new present is then pushed from each receipt and
        // saved, and cancelinit must treat it as later business.
        assertDone(run("lc_receipt_init", "finishinit", 6001, 6004));
        DynamicObject[] extras = {TmcBotpHelper.push(byCreditNo("lc_receipt", "RCN1")[0], "lc_present")[0],
                TmcBotpHelper.push(byCreditNo("lc_receipt", "RCN4")[0], "lc_present")[0]};
        Orm.save(extras);
        OperationResult result = run("lc_receipt_init", "cancelinit", 6001, 6004);
        // Expecting exactly two errors shows that each bill of the batch is checked, instead of
        // the check stopping at the first; messages(result) supplies the failure text.
        assertEquals(2, result.getAllErrorOrValidateInfo().size(), messages(result));
        assertRefused(result, "信用证初始化生成的单据有新的交单，不允许反初始化。");
        // The refused cancel leaves bill 6004 finished.
        assertEquals("C", bill("lc_receipt_init", 6004).getString("billstatus"));
        // Deleting the pushed presents clears the first block, so the next check tests only the
        // link condition.
        assertDone(run("lc_present", "delete", extras[0].getLong("id"), extras[1].getLong("id")));
        // a present whose collection made a new bill blocks too
        DynamicObject[] presents = Orm.load("lc_present", new QFilter[]{new QFilter("arrivalno", "in", new String[]{"P2", "P4"})});
        for (DynamicObject present : presents) {
            // Links presents P2 and P4, one per receipt, to cas_recbill 999, so each looks as if
            // its collection produced a downstream bill.
            Links.add("lc_present", present.getPkValue(), "cas_recbill", 999L);
        }
        result = run("lc_receipt_init", "cancelinit", 6001, 6004);
        assertEquals(2, result.getAllErrorOrValidateInfo().size(), messages(result));
        assertRefused(result, "交单单据发生收款后生成了新的关联单据，不允许反初始化。");
        for (DynamicObject present : presents) {
            Links.remove("lc_present", present.getPkValue(), "cas_recbill", 999L);
        }
        // With the links removed, the cancel passes and the receipt for RCN1 is gone.
        assertDone(run("lc_receipt_init", "cancelinit", 6001, 6004));
        assertEquals(0, byCreditNo("lc_receipt", "RCN1").length);
    }
}
