/*
 * Covers buyer-interest bills and the letter-of-credit surety upgrade. The buyer-interest tests
 * load /init/bills.json themselves, then check that saving marks the arrivals in a bill's rows
 * with the flag and the bill id, and that deleting the bill or moving a row clears them. They also
 * check that pushing a pay bill needs an audited bill and that an existing pay bill then blocks
 * unaudit. The upgrade tests load their own bills and call the upgrade service directly. They
 * check computed credit amounts, surety rates, totals, guarantee lists and surety bill rows, that
 * a second run changes nothing, and that a division by zero is reported in the result and rolled
 * back.
 */
package kd.tmc.lc.init;

import static kd.tmc.lc.init.InitJobsTest.assertAmount;
import static kd.tmc.lc.init.InitJobsTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.lc.JobTestBase;
import kd.tmc.lc.business.opservice.lettercredit.LetterCreditSuretyUpgradeService;

class BuyerIntUpgradeTest extends JobTestBase {
    /**
     * Loads the buyer-interest fixture; it is not run before each test, so only the tests that
     * call it get these bills, and the upgrade tests start without them.
     */
    void bills() throws Exception {
        load(new String(getClass().getResourceAsStream("/init/bills.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Runs the surety upgrade with an empty string for each of its four arguments and returns the
     * result, which the tests read through isSuccess and getErrorInfo.
     */
    static UpgradeResult upgrade() {
        // as the start's "upgrade" command calls it
        return new LetterCreditSuretyUpgradeService().beforeExecuteSqlWithResult("", "", "", "");
    }

    @Test
    void buyerIntSaveMarksArrivalsAndDeleteClearsThem() throws Exception {
        bills();
        assertDone(run("lc_buyerint", "save", 8001));
        assertTrue(bill("lc_arrival", 7001).getBoolean("buyerint"));
        assertEquals(8001L, bill("lc_arrival", 7001).getLong("buyerintid"));
        assertDone(run("lc_buyerint", "delete", 8001));
        assertNull(bill("lc_buyerint", 8001));
        assertFalse(bill("lc_arrival", 7001).getBoolean("buyerint"));
        assertEquals(0L, bill("lc_arrival", 7001).getLong("buyerintid"));
    }

    @Test
    void buyerIntSaveRefusalsAndMovedArrival() throws Exception {
        bills();
        // Bill 8002 breaks four row rules on arrival 7002, and bill 8003 points at 7001, which
        // 8001 will own once saved.
        load("""
            {"records": {"lc_buyerint": [{"id": 8002, "billno": "BI-2", "org": 100, "billstatus": "A", "entry": [
              {"arrival": 7002, "effectdate": "2024-01-05", "enddate": "2024-01-01", "accountamt": -1, "financeamt": 301}]},
              {"id": 8003, "billno": "BI-3", "org": 100, "billstatus": "A", "entry": [{"arrival": 7001, "financeamt": 1}]}]}}
            """);
        // Gathers every refusal into one string so each expected part can be found; row numbers
        // start at 1.
        String errors = messages(run("lc_buyerint", "save", 8002));
        for (String part : new String[]{"第1行：融资生效日期不能小于到单日期。", "第1行：融资到期日期不能小于融资生效日期。",
                "第1行：融资金额不能小于付息金额。", "第1行：融资金额不能大于到单未付金额。"}) {
            assertTrue(errors.contains(part), errors);
        }
        // A refused save leaves 7002 unmarked.
        assertFalse(bill("lc_arrival", 7002).getBoolean("buyerint"));
        assertDone(run("lc_buyerint", "save", 8001));
        assertRefused(run("lc_buyerint", "save", 8003), "AN1已操作买方付息，请检查后重试。");
        // re-saving the owner passes; moving its row to another arrival frees the first one
        DynamicObject bill = bill("lc_buyerint", 8001);
        bill.getDynamicObjectCollection("entry").get(0).set("arrival", 7002L);
        bill.getDynamicObjectCollection("entry").get(0).set("financeamt", 300);
        // Stored directly through the ORM, so the save operation below sees the row already moved
        // from 7001 to 7002 with financeamt 300.
        Orm.save(new DynamicObject[]{bill});
        // Re-saving the owner passes; 7001 is freed and 7002 now points at 8001.
        assertDone(run("lc_buyerint", "save", 8001));
        assertFalse(bill("lc_arrival", 7001).getBoolean("buyerint"));
        assertEquals(8001L, bill("lc_arrival", 7002).getLong("buyerintid"));
    }

    @Test
    void buyerIntPushPayBillOnlyAuditedAndUnauditRefusedOnceAPayBillExists() throws Exception {
        bills();
        assertDone(run("lc_buyerint", "save", 8001));
        // A bill that is saved but not audited cannot push; submit and then audit bring it to
        // status C.
        assertRefused(run("lc_buyerint", "pushpaybill", 8001), "已审核的买方付息单据才允许生成付款单。");
        assertDone(run("lc_buyerint", "submit", 8001));
        assertDone(run("lc_buyerint", "audit", 8001));
        assertDone(run("lc_buyerint", "pushpaybill", 8001));
        // The pay bill is found by its source bill id, and its paid amount of 20 is checked.
        DynamicObject pay = Orm.load("cas_paybill", new QFilter[]{new QFilter("sourcebillid", "=", 8001L)})[0];
        assertAmount("20", pay.get("actpayamt"));
        // While the pay bill exists, unaudit is refused and the status stays C.
        assertRefused(run("lc_buyerint", "unaudit", 8001), "买方付息已生成付款单，请检查后重试。");
        assertEquals("C", bill("lc_buyerint", 8001).getString("billstatus"));
        // a pay bill in status G does not count
        pay.set("billstatus", "G");
        // Once the pay bill is saved in status G, unaudit passes and the status returns to A.
        Orm.save(new DynamicObject[]{pay});
        assertDone(run("lc_buyerint", "unaudit", 8001));
        assertEquals("A", bill("lc_buyerint", 8001).getString("billstatus"));
    }

    @Test
    void suretyUpgradeFillsCreditAndSuretyAmountsAndGuaranteeCodes() throws Exception {
        // amountscaleupper is a percentage added to the amount: 1000 with 10 gives 1100, and 200
        // with 5 gives 210.
        load("""
            {"records": {
             "lc_lettercredit": [{"id": 1101, "billno": "LC-U1", "org": 100, "currency": 1, "amount": 1000, "amountscaleupper": 10, "guarantee": "1,", "creditno": "U1"},
              {"id": 1102, "billno": "LC-U2", "org": 100, "currency": 1, "amount": 200, "amountscaleupper": 5, "guarantee": "1,", "creditno": "U2"},
              {"id": 1104, "billno": "LC-U4", "org": 100, "currency": 1, "amount": 300, "amountscaleupper": 0, "guarantee": "3,", "creditno": "U4", "isinit": true}],
             "lc_bizapply": [{"id": 1201, "billno": "BA-U1", "org": 100, "currency": 1, "amount": 500, "amountscaleupper": 0, "guarantee": "1,7,", "entry_surety": [{"suretybill": 9002}]}],
             "lc_lettercredit_init": [{"id": 5101, "billno": "LCI-U", "org": 100, "currency": 1, "amount": 400, "amountscaleupper": 0, "guarantee": "2,", "creditno": "U4",
               "billstatus": "C", "entry_surety": [{"suretybill": 9003}]}],
             "fbd_suretybill": [{"id": 9001, "currency": 1, "amount": 100, "entry": [{"debtbillid": 1101, "debttype": "lc_lettercredit", "debtcurrency": 1, "suretyamount": 0}]},
              {"id": 9002, "currency": 1, "amount": 50, "suretyrate": 12}, {"id": 9003, "currency": 1, "amount": 40},
              {"id": 9004, "currency": 1, "amount": 30, "entry": [{"debtbillid": 1104, "debttype": "lc_lettercredit", "debtcurrency": 1, "suretyamount": 0}]}],
             "fbd_surety_append": [{"id": 9101, "billstatus": "C", "currency": 1, "org": 100, "bizdate": "2024-02-01",
               "entry": [{"debtbillid": 1101, "debttype": "lc_lettercredit", "debtcurrency": 1, "appendamt": 20, "suretyamount": 1}]}],
             "fbd_suretyreleasebill": [{"id": 9201, "billstatus": "C", "currency": 1, "org": 100, "amount": 5,
               "entry": [{"debtbillid": 1101, "debttype": "lc_lettercredit", "debtcurrency": 1, "suretyamount": 1}]}]}}
            """);
        // The upgrade reports through its result, and the error info is shown if it failed.
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess(), result.getErrorInfo());
        DynamicObject lc = bill("lc_lettercredit", 1101);
        // credit 1000 * 1.1 - surety 100; rate 100 * 100 / 1100; total 100 + append 20 - release 5
        assertAmount("1000", lc.get("creditamount"));
        assertAmount("9.090909", lc.get("promisrate"));
        assertAmount("100", lc.get("suretymoney"));
        assertAmount("115", lc.get("totalsuretymoney"));
        // Each guarantee list gains 3: "1," becomes "1,3,", "2," becomes "2,3,", and the apply's
        // "1,7," becomes "1,3,".
        assertEquals("1,3,", lc.getString("guarantee"));
        // The letter's surety bill row is set to the new total of 115.
        Map<String, Object> entry = rows("select fsuretyamount from t_fbd_suretybill_e where fid = 9001").get(0);
        assertAmount("115", entry.get("fsuretyamount"));
        // no surety bill: only the credit amount, from amount and upper
        assertAmount("210", bill("lc_lettercredit", 1102).get("creditamount"));
        assertEquals("1,", bill("lc_lettercredit", 1102).getString("guarantee"));
        // Apply 1201: amount 500 with upper 0, less surety 50, gives 450, and the rate of 12
        // matches surety bill 9002's suretyrate.
        DynamicObject apply = bill("lc_bizapply", 1201);
        assertAmount("12", apply.get("promisrate"));
        assertAmount("450", apply.get("creditamount"));
        assertEquals("1,3,", apply.getString("guarantee"));
        // Init 5101: 400 less surety 40 gives 360, the rate is 40 * 100 / 400 = 10, and with no
        // append or release the total stays at 40.
        DynamicObject init = bill("lc_lettercredit_init", 5101);
        assertAmount("10", init.get("promisrate"));
        assertAmount("360", init.get("creditamount"));
        assertAmount("40", init.get("totalsuretymoney"));
        assertEquals("2,3,", init.getString("guarantee"));
        // an initialised letter of credit takes its surety from the finished init bill of its credit number
        assertAmount("40", rows("select fsuretyamount from t_fbd_suretybill_e where fid = 9004").get(0).get("fsuretyamount"));
        // a second run changes nothing
        assertTrue(upgrade().isSuccess());
        // Values equal to those of the first run show that the upgrade can be run again safely.
        assertAmount("115", bill("lc_lettercredit", 1101).get("totalsuretymoney"));
        assertEquals("1,3,", bill("lc_bizapply", 1201).getString("guarantee"));
    }

    @Test
    void suretyUpgradeReportsAnErrorInItsResult() throws Exception {
        // Letter 1103 has amount 0 and upper 0, so its credit base is 0 and the rate 10 * 100 / 0
        // divides by zero.
        load("""
            {"records": {"lc_lettercredit": [{"id": 1103, "billno": "LC-U3", "org": 100, "currency": 1, "amount": 0, "amountscaleupper": 0, "guarantee": "1,"}],
             "lc_bizapply": [{"id": 1201, "billno": "BA-U1", "org": 100, "currency": 1, "amount": 500, "amountscaleupper": 0, "guarantee": "1,7,", "entry_surety": [{"suretybill": 9002}]}],
             "fbd_suretybill": [{"id": 9005, "currency": 1, "amount": 10, "entry": [{"debtbillid": 1103, "debttype": "lc_lettercredit", "suretyamount": 0}]},
              {"id": 9002, "currency": 1, "amount": 50}]}}
            """);
        // The failure comes back in the result rather than as an exception.
        UpgradeResult result = upgrade();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains("divide by zero"), result.getErrorInfo());
        // The failing letter keeps its guarantee list unchanged.
        assertEquals("1,", bill("lc_lettercredit", 1103).getString("guarantee"));
        // the apply upgraded before the failure is rolled back with it
        assertEquals("1,7,", bill("lc_bizapply", 1201).getString("guarantee"));
    }
}
