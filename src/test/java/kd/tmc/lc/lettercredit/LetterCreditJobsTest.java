/*
 * Drives operations of the lc_lettercredit bill through run and checks what each one leaves
 * behind: the bill's fields and status, its credit-limit use row, the linked pay bill 800, and
 * records such as fee bills, receipts, arrivals, returns and messages. Most scenarios begin with
 * given or audited, which load lc.json with letter of credit 1001 overlaid by the scenario's own
 * fields. Later load calls in the same scenario add or override single records on top of that.
 * Credit-limit effects are read back as a pre/occupy/confirm triple through use and assertUse, so
 * the figures show how each step moves the amounts.
 */
package kd.tmc.lc.lettercredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Db;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Links;
import kd.bos.host.Orm;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.lc.JobTestBase;

/** The jobs of lc_lettercredit, run through the operation runner on the bill of lettercredit/lc.json. */
class LetterCreditJobsTest extends JobTestBase {
    /**
     * Used both as the entity name for run and bill and as the fbilltype value that credit-limit
     * use rows are keyed by.
     */
    private static final String LC = "lc_lettercredit";

    /** Loads the fixture with the letter of credit 1001 changed by the given fields. */
    static void given(String billFields) throws Exception {
        // The fixture is re-read and re-parsed on every call, so overlays from an earlier call
        // never build up in the JSON that is loaded.
        JSONObject data = JSON.parseObject(new String(LetterCreditJobsTest.class.getResourceAsStream("/lettercredit/lc.json")
                .readAllBytes(), StandardCharsets.UTF_8));
        // putAll replaces top-level keys of the first lc_lettercredit record only. An array passed
        // in, such as entry_backcredit, replaces the fixture's value whole rather than merging
        // with it.
        data.getJSONObject("records").getJSONArray(LC).getJSONObject(0).putAll(JSON.parseObject(billFields));
        load(data.toJSONString());
    }

    /**
     * Returns null once bill 1001 is gone, which the delete scenario asserts.
     */
    static DynamicObject lc() {
        return bill(LC, 1001);
    }

    /** The credit-limit use of a bill: preamt, occupyamt, confirmamt; null when none. */
    static Map<String, Object> use(String entity, long id) {
        // Only the first matching row is returned. The delete scenario relies on the null result
        // to show that the use row was removed with the bill.
        List<Map<String, Object>> rows = Db.query("select * from t_fbp_creditlimituse where fbilltype = ? and fbillid = ?", entity, id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The three amounts are joined into one slash-separated string of integer parts, so a failure
     * shows all three side by side and any fractions are dropped. The bill must already have a use
     * row, because use returns null when it has none.
     */
    static void assertUse(long id, int pre, int occupy, int confirm) {
        Map<String, Object> use = use(LC, id);
        assertEquals(pre + "/" + occupy + "/" + confirm, ((BigDecimal) use.get("fpreamt")).intValue() + "/"
                + ((BigDecimal) use.get("foccupyamt")).intValue() + "/" + ((BigDecimal) use.get("fconfirmamt")).intValue());
    }

    /**
     * Pay bill 800 is the one save links through billentry.e_billid. The letter's operations move
     * its lcbillstatus: A after save and unaudit, B after submit.
     */
    static String payStatus() {
        return bill("cas_paybill", 800).getString("lcbillstatus");
    }

    /**
     * Runs save, submit and audit in that order and asserts each one, leaving bill 1001 at status
     * C for the close and pushArrival scenarios.
     */
    static void audited(String billFields) throws Exception {
        given(billFields);
        assertDone(run(LC, "save", 1001));
        assertDone(run(LC, "submit", 1001));
        assertDone(run(LC, "audit", 1001));
    }

    @Test
    void save() throws Exception {
        given("{}");
        // The fee entry is passed as a serialized string option, together with the form id of the
        // operation type. Save turns it into a cfm_feebill whose row carries that form id as
        // producttype, the letter's credit number and the amount 50.
        String fees = "[{\"feebillnum\": \"FEE-1\", \"feeamt\": 50, \"feecurrency\": 1, \"feeissettle\": true}]";
        assertDone(run(LC, "save", 1001, "EditApplyFeeEntrySeriStr=" + fees, "EditApplyFeeOpTypeFormId=lc_bizapply"));
        DynamicObject lc = lc();
        // With the fixture's own amountscaleupper, save yields a notarramount of 1100. Compare the
        // 1000.01 that submit produces once that share is set to 0.0005.
        assertEquals(0, new BigDecimal("1100").compareTo(lc.getBigDecimal("notarramount")));
        assertTrue(lc.getBoolean("issurety"));
        assertEquals(800L, lc.getDynamicObjectCollection("billentry").get(0).getLong("e_billid"));
        // Save writes the letter's bill number LC-1 onto the linked pay bill.
        assertEquals("LC-1", bill("cas_paybill", 800).getString("lcbillno"));
        assertEquals("A", payStatus());
        // Save only pre-occupies the limit: 800 sits in preamt, and nothing is occupied or
        // confirmed yet.
        assertUse(1001, 800, 0, 0);
        // Takes the first of all cfm_feebill records, which is correct only while this scenario
        // creates a single fee bill.
        DynamicObject fee = Orm.load("cfm_feebill", new kd.bos.orm.query.QFilter[0])[0];
        assertEquals("FEE-1", fee.getString("billno"));
        DynamicObject feeRow = fee.getDynamicObjectCollection("entry").get(0);
        // CN-0001 is letter 1001's credit number in the fixture, as the audit and notify scenarios
        // also show.
        assertEquals("lc_bizapply|CN-0001|50", feeRow.getString("producttype") + "|" + feeRow.getString("creditno") + "|"
                + feeRow.getBigDecimal("feedetailamt").intValue());

        // With the bank field overlaid as null, save must be refused.
        given("{\"bank\": null}");
        assertRefused(run(LC, "save", 1001), "请填写“开证行”。");
    }

    @Test
    void submit() throws Exception {
        // Shrinking amountscaleupper to 0.0005 brings notarramount down from 1100 to 1000.01.
        given("{\"amountscaleupper\": 0.0005}");
        assertDone(run(LC, "save", 1001));
        assertDone(run(LC, "submit", 1001));
        DynamicObject lc = lc();
        assertEquals("B", lc.getString("billstatus"));
        assertEquals(0, new BigDecimal("1000.01").compareTo(lc.getBigDecimal("notarramount")));
        DynamicObject entry = lc.getDynamicObjectCollection("entrys").get(0);
        // Submit fills each entrys row's sourceentryid with that row's own id.
        assertEquals(entry.getLong("id"), entry.getLong("sourceentryid"));
        // Submit turns the pre-occupation into occupied and confirmed amounts: 800/0/0 after save
        // becomes 0/800/800.
        assertUse(1001, 0, 800, 800);
        assertEquals("B", payStatus());

        // Changing only validdate must make submit refuse with its date message.
        given("{\"validdate\": \"2026-01-05\"}");
        assertRefused(run(LC, "submit", 1001), "有效期须大于开证日期。");
    }

    @Test
    void creditLimitRules() throws Exception {
        // A creditamount of 1100.01 is refused on save, while 1000 passes the same check below.
        given("{\"creditamount\": 1100.01}");
        assertRefused(run(LC, "save", 1001), "实际占用授信金额不能大于溢短装金额浮动上限。");
        given("{\"creditamount\": 1000}");
        // With limit 500's amount at 900, save is refused for a need of 1000. At 1000 it passes,
        // so an exactly equal amount is enough.
        load("{\"records\": {\"fbp_creditlimit\": [{\"id\": 500, \"amount\": 900}]}}");
        assertRefused(run(LC, "save", 1001), "授信额度可用额度900不足，本次需占用1000。");
        load("{\"records\": {\"fbp_creditlimit\": [{\"id\": 500, \"amount\": 1000}]}}");
        assertDone(run(LC, "save", 1001));
        load("{\"records\": {\"fbp_creditlimit\": [{\"id\": 500, \"amount\": 999}]}}");
        // Submit checks the limit again: 999 against the same 1000 is refused, and unlike save's
        // message this one names the limit by its number CL-1.
        assertRefused(run(LC, "submit", 1001), "授信额度[CL-1]可用额度999不足，本次需占用1000。");
        load("{\"records\": {\"fbp_creditlimit\": [{\"id\": 500, \"amount\": 5000}]}}");
        // Surety 300 + credit use 1000 above 1100 only warns, unless the user confirmed it.
        OperationResult confirmed = run(LC, "submit", 1001, "after_credit_surety_amt_confirm=1");
        // The after_credit_surety_amt_confirm=1 option stands in for the user's answer, so the
        // submit ends with an empty warning list.
        assertDone(confirmed);
        assertTrue(confirmed.getWarnings().isEmpty());
        // Unsubmit puts the bill back in a submittable state, so the same submit can be repeated
        // without the option.
        assertDone(run(LC, "unsubmit", 1001));
        // Without the option the submit still completes, and the warning comes back as the first
        // entry.
        OperationResult warned = run(LC, "submit", 1001);
        assertDone(warned);
        assertEquals("授信占用金额 + 保证金金额已超出开证金额，是否继续？", warned.getWarnings().get(0).getMessage());

        // First submit of an unsaved bill: the apply's pre-occupation is given back, its guarantee ratio applies.
        load("{\"records\": {\"lc_bizapply\": [{\"id\": 901, \"billno\": \"APPLY-2\", \"billstatus\": \"C\", \"amount\": 1000,"
                + " \"creditlimit\": 500, \"creditgratio\": 50}]}}");
        // Recreates the pre-occupation that apply 901 holds: 600 on limit 500, flagged as
        // pre-occupy, so the new letter has a share it can return.
        CreditLimitUseBean applyUse = new CreditLimitUseBean();
        applyUse.setSourceType("lc_bizapply");
        applyUse.setPkId(901L);
        applyUse.setCreditLimitId(500L);
        applyUse.setBizAmt(new BigDecimal(600));
        applyUse.setPreOccupy(true);
        CreditLimitServiceHelper.autoUseCreditLimit(applyUse);
        // This object is never saved, so submit is the first operation it goes through.
        DynamicObject fresh = Orm.newObject(LC);
        fresh.set("id", 1005L);
        for (String field : new String[]{"org", "currency", "bank", "amount", "creditlimit", "creditamount", "benefiterother", "bizdate"}) {
            // Copies header fields from bill 1001 as the last given left it, so creditamount is
            // 1000 and the limit is the same.
            fresh.set(field, lc().get(field));
        }
        fresh.set("creditapplyno", "APPLY-2");
        fresh.set("creditno", "CN-5");
        fresh.set("guarantee", "");
        fresh.set("tradechannel", "offline");
        assertDone(run(LC, "submit", fresh));
        // Occupied and confirmed amounts are 500 rather than the creditamount of 1000, because the
        // apply's creditgratio of 50 applies: 1000 × 50 / 100 = 500.
        assertUse(1005, 0, 500, 500);
        // The return row joins to apply 901's use row and is booked against bill 1005 for the
        // apply's whole 600.
        assertEquals(0, new BigDecimal(600).compareTo((BigDecimal) Db.query("select famount from t_fbp_creditlimitreturn r join "
                + "t_fbp_creditlimituse u on r.fuseid = u.fid where u.fbillid = 901 and r.fbillid = 1005").get(0).get("famount")));

        // The first save of a new bill gives the apply's share back the same way; its submit then returns nothing more.
        load("{\"records\": {\"lc_bizapply\": [{\"id\": 902, \"billno\": \"APPLY-3\", \"billstatus\": \"C\", \"amount\": 1000,"
                + " \"creditlimit\": 500, \"creditgratio\": 50}]}}");
        applyUse.setPkId(902L);
        CreditLimitServiceHelper.autoUseCreditLimit(applyUse);
        // Copies from the fresh bill, including tradechannel, but leaves guarantee unset.
        DynamicObject saved = Orm.newObject(LC);
        saved.set("id", 1006L);
        for (String field : new String[]{"org", "currency", "bank", "amount", "creditlimit", "creditamount", "benefiterother", "bizdate", "tradechannel"}) {
            saved.set(field, fresh.get(field));
        }
        saved.set("creditapplyno", "APPLY-3");
        saved.set("creditno", "CN-6");
        assertDone(run(LC, "save", saved));
        // Save pre-occupies the full 1000 here, with nothing occupied.
        assertUse(1006, 1000, 0, 0);
        assertDone(run(LC, "submit", 1006L));
        // Submit moves the 1000 to occupied and confirmed.
        assertUse(1006, 0, 1000, 1000);
        // A single return row for 1006 shows that save gave back apply 902's share and the later
        // submit added no second one.
        assertEquals(1, Db.query("select * from t_fbp_creditlimitreturn where fbillid = 1006").size());

        // Also when the letter of credit has no limit of its own.
        load("{\"records\": {\"lc_bizapply\": [{\"id\": 903, \"billno\": \"APPLY-4\", \"billstatus\": \"C\", \"amount\": 600, \"creditlimit\": 500}]}}");
        applyUse.setPkId(903L);
        CreditLimitServiceHelper.autoUseCreditLimit(applyUse);
        DynamicObject noLimit = Orm.newObject(LC);
        // creditlimit and creditamount are left out of the copied fields, so this letter carries
        // no limit of its own.
        for (String field : new String[]{"org", "currency", "bank", "amount", "benefiterother", "bizdate", "tradechannel"}) {
            noLimit.set(field, fresh.get(field));
        }
        noLimit.set("id", 1007L);
        noLimit.set("creditapplyno", "APPLY-4");
        noLimit.set("creditno", "CN-7");
        assertDone(run(LC, "save", noLimit));
        assertDone(run(LC, "submit", 1007L));
        // One return row for 1007 shows that the apply's pre-occupation is still given back.
        assertEquals(1, Db.query("select * from t_fbp_creditlimitreturn where fbillid = 1007").size());
    }

    @Test
    void unsubmitAndUnaudit() throws Exception {
        // Letter 1002 is the child that 1001's back-credit entry points to.
        load("{\"records\": {\"lc_lettercredit\": [{\"id\": 1002, \"billno\": \"LC-2\", \"creditno\": \"CN-2\", \"tradechannel\": \"offline\"}]}}");
        // Because given replaces entry_backcredit as a whole, 1001 holds exactly this one row,
        // with mother 1001 and child 1002.
        given("{\"isbackcredit\": true, \"entry_backcredit\": [{\"b_mothercredit\": 1001, \"b_childcredit\": 1002}]}");
        assertDone(run(LC, "save", 1001));
        // the status rule: a saved bill is not unsubmitted, and its pre-occupation stays
        assertRefused(run(LC, "unsubmit", 1001), "单据状态为“暂存”，不能撤销。");
        assertUse(1001, 800, 0, 0);
        assertDone(run(LC, "submit", 1001));
        // Submit writes the back-credit link onto child 1002 as a single row.
        assertEquals(1, bill(LC, 1002).getDynamicObjectCollection("entry_backcredit").size());
        assertDone(run(LC, "unsubmit", 1001));
        assertEquals("A", lc().getString("billstatus"));
        // Unsubmit keeps the 800 occupied and clears only the confirmed amount, as opposed to the
        // 800/0/0 of a save.
        assertUse(1001, 0, 800, 0);
        // Unsubmit also removes the row that submit wrote onto the child.
        assertEquals(0, bill(LC, 1002).getDynamicObjectCollection("entry_backcredit").size());

        assertDone(run(LC, "submit", 1001));
        assertDone(run(LC, "audit", 1001));
        // Unaudit leaves the same state that unsubmit does: status A, 800 occupied with none
        // confirmed, no child row, and the pay bill back at A.
        assertDone(run(LC, "unaudit", 1001));
        assertEquals("A", lc().getString("billstatus"));
        assertUse(1001, 0, 800, 0);
        assertEquals(0, bill(LC, 1002).getDynamicObjectCollection("entry_backcredit").size());
        assertEquals("A", payStatus());

        // An audited letter with isinit true must be refused unaudit.
        given("{\"billstatus\": \"C\", \"isinit\": true}");
        assertRefused(run(LC, "unaudit", 1001), "初始化生成的信用证开证单据，不允许反审核。");
        // An audited online letter whose bebankstatus is OS must also be refused unaudit.
        given("{\"billstatus\": \"C\", \"tradechannel\": \"online\", \"bebankstatus\": \"OS\"}");
        assertRefused(run(LC, "unaudit", 1001), "单据已提交银企，不能反审核。");
    }

    @Test
    void audit() throws Exception {
        // Sets the lc parameter reccompcredit to true for org 101, the internal beneficiary given
        // below, and audit then creates an lc_receipt for that org.
        load("{\"records\": {\"fbp_appparam\": [{\"id\": 1, \"appid\": \"lc\", \"org\": 101, \"key\": \"reccompcredit\", \"value\": \"true\"}]}}");
        audited("{\"benefitertype\": \"bos_org\", \"benefiter\": 101}");
        assertEquals("C", lc().getString("billstatus"));
        assertFalse(lc().getBoolean("isclosed"));
        // Audit writes letter 1001 back onto apply 900's lettercredit field.
        assertEquals(1001L, bill("lc_bizapply", 900).getDynamicObject("lettercredit").getLong("id"));
        DynamicObject receipt = Orm.load("lc_receipt", new kd.bos.orm.query.QFilter[0])[0];
        // The generated receipt is already at status C, carries the letter's credit number, and
        // has the beneficiary org 101 as its org.
        assertEquals("C|CN-0001|101", receipt.getString("billstatus") + "|" + receipt.getString("creditno") + "|"
                + receipt.getDynamicObject("org").getLong("id"));
        // The receipt has no bizcontactor but does get a bill number of its own.
        assertNull(receipt.getDynamicObject("bizcontactor"));
        assertFalse(receipt.getString("billno").isEmpty());

        // A second letter with the same credit number, while an audited letter and the receipt share it.
        load("{\"records\": {\"lc_lettercredit\": [{\"id\": 1003, \"billno\": \"LC-3\", \"billstatus\": \"B\", \"creditno\": \"CN-0001\","
                + " \"benefitertype\": \"bos_org\", \"benefiter\": 101, \"org\": 100}]}}");
        assertRefused(run(LC, "audit", 1003), "已有相同信用证号的收证单据，自动生成失败。");
    }

    @Test
    void delete() throws Exception {
        // Status C is what audit sets, and delete must refuse a bill in that status.
        given("{\"billstatus\": \"C\"}");
        assertRefused(run(LC, "delete", 1001), "单据状态为“已审核”，不能删除。");
        // Online result 950 holds LC-1 and is registered, and letter 1002 is flagged as
        // resubmitted. These are the records that deleting 1001 must reset.
        load("{\"records\": {\"lc_onlineresult\": [{\"id\": 950, \"lcbillno\": \"LC-1\", \"isregister\": true}],"
                + " \"lc_lettercredit\": [{\"id\": 1002, \"billno\": \"LC-0\", \"creditno\": \"CN-0\", \"isresubmit\": true}]}}");
        // Points 1001 at result 950 as its source and at LC-0, bill 1002, as the bill it
        // resubmits.
        given("{\"sourcebilltype\": \"lc_onlineresult\", \"srcbillid\": 950, \"resubmitsrcno\": \"LC-0\", \"creditapplyno\": \"\"}");
        assertDone(run(LC, "save", 1001));
        assertDone(run(LC, "delete", 1001));
        assertNull(lc());
        // Delete also removes the letter's credit-limit use row.
        assertNull(use(LC, 1001));
        // The source online result gets an empty lcbillno and loses its register flag, and the
        // resubmitted bill loses isresubmit.
        assertEquals("", bill("lc_onlineresult", 950).getString("lcbillno"));
        assertFalse(bill("lc_onlineresult", 950).getBoolean("isregister"));
        assertFalse(bill(LC, 1002).getBoolean("isresubmit"));
        // a credit whose online result no longer holds its number is deleted too
        load("{\"records\": {\"lc_lettercredit\": [{\"id\": 1004, \"billno\": \"LC-4\", \"sourcebilltype\": \"lc_onlineresult\"}]}}");
        // Letter 1004's online result 950 no longer holds LC-4, yet delete still removes 1004.
        assertDone(run(LC, "delete", 1004));
        assertNull(bill(LC, 1004));
    }

    @Test
    void close() throws Exception {
        audited("{}");
        // Generates surety records for the audited letter through the dispatch service, so close
        // has surety links to remove.
        DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "generate", new DynamicObject[]{lc()}, LC);
        assertDone(run(LC, "close", 1001));
        assertEquals("close", lc().getString("creditstatus"));
        assertTrue(lc().getBoolean("isclosed"));
        // Close returns the whole 800 that submit occupied, summed over every return row.
        assertEquals(0, ((BigDecimal) Db.query("select coalesce(sum(famount), 0) as f from t_fbp_creditlimitreturn").get(0).get("f"))
                .compareTo(new BigDecimal(800)));
        assertTrue(Db.query("select * from t_host_suretylink").isEmpty());

        // A second close of the letter that is now closed is refused.
        assertRefused(run(LC, "close", 1001), "只有单据状态为已审核且信用证状态为已登记，才可发起闭卷。");
        given("{\"billstatus\": \"C\"}");
        // Puts the letter back at status C with a payment arrival that still has 10 to do, which
        // blocks close.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 3001, \"lettercredit\": 1001, \"todoamount\": 10, \"arrivalway\": \"payment\"}]}}");
        assertRefused(run(LC, "close", 1001), "只有开证处理关联的到单全部已付款");
        // Turning that arrival into a protest moves past the first refusal. With isapplyclose true
        // for org 100, close is then refused with the issuing org named in the message.
        load("{\"records\": {\"lc_arrival\": [{\"id\": 3001, \"lettercredit\": 1001, \"todoamount\": 10, \"arrivalway\": \"protest\"}],"
                + " \"fbp_appparam\": [{\"id\": 1, \"appid\": \"lc\", \"org\": 100, \"key\": \"isapplyclose\", \"value\": \"true\"}]}}");
        assertRefused(run(LC, "close", 1001), "开证人[Org 100]启用进口信用证闭卷业务申请，请通过发起申请进行闭卷。");
    }

    @Test
    void stateOperations() throws Exception {
        // A closed letter at status C can be activated, but changecredit, repeal and cancelrepeal
        // are all refused.
        given("{\"billstatus\": \"C\", \"creditstatus\": \"close\"}");
        assertDone(run(LC, "activate", 1001));
        assertRefused(run(LC, "changecredit", 1001), "只有单据状态为已审核&信用证状态为已登记，且信用证项下无到单，才可发起授信变更。");
        assertRefused(run(LC, "repeal", 1001), "只有单据状态为已审核&信用证状态为已登记，且信用证项下无到单或到单已全部确认，才可发起撤证。");
        assertRefused(run(LC, "cancelrepeal", 1001), "信用状态不为已撤证。");
        // A registered letter refuses activate but allows changecredit and repeal.
        given("{\"billstatus\": \"C\", \"creditstatus\": \"register\"}");
        assertRefused(run(LC, "activate", 1001), "只有单据状态为已审核&信用证状态为已闭卷，才可发起激活。");
        assertDone(run(LC, "changecredit", 1001));
        assertDone(run(LC, "repeal", 1001));
        // cancelrepeal goes through once creditstatus is repeal.
        given("{\"billstatus\": \"C\", \"creditstatus\": \"repeal\"}");
        assertDone(run(LC, "cancelrepeal", 1001));
    }

    @Test
    void pushArrival() throws Exception {
        audited("{}");
        // Push creates one lc_arrival linked to 1001, with arrival bank 200 and a bill number of
        // its own.
        assertDone(run(LC, "pusharrival", 1001));
        DynamicObject arrival = Orm.load("lc_arrival", new kd.bos.orm.query.QFilter[0])[0];
        assertEquals(1001L, arrival.getDynamicObject("lettercredit").getLong("id"));
        assertEquals(200L, arrival.getDynamicObject("arrivalbank").getLong("id"));
        assertFalse(arrival.getString("billno").isEmpty());
        // Linked arrivals reaching amount * (1 + upper %) count as fully arrived.
        load("{\"records\": {\"lc_arrival\": [{\"id\": " + arrival.getPkValue() + ", \"lettercredit\": 1001, \"arrivalamount\": 1100}]}}");
        Links.add(LC, 1001L, "lc_arrival", arrival.getPkValue());
        assertRefused(run(LC, "pusharrival", 1001), "信用证已经全部到单。");

        // With no arrival record involved, the letter's own totals also count as fully arrived:
        // 1100 arrived and nothing left.
        given("{\"billstatus\": \"C\", \"totalarramount\": 1100, \"notarramount\": 0}");
        assertRefused(run(LC, "pusharrival", 1001), "信用证已经全部到单。");
        // An online letter whose bebankstatus is NC must be refused the push.
        given("{\"billstatus\": \"C\", \"notarramount\": 1100, \"tradechannel\": \"online\", \"bebankstatus\": \"NC\"}");
        assertRefused(run(LC, "pusharrival", 1001), "交易渠道为银企互联时，只有“直联提交状态”为成功的才能操作到单。");
    }

    @Test
    void notifyContact() throws Exception {
        given("{}");
        // Notify writes a message to user 1 that names credit number CN-0001 and links to the
        // lc_arrival form filtered to creditId 1001.
        assertDone(run(LC, "notify", 1001));
        Map<String, Object> message = Db.query("select * from t_host_message").get(0);
        assertEquals("[1]|信用证号为CN-0001的到单需要登记，请尽快处理。", message.get("fuserids") + "|" + message.get("ftitle"));
        assertTrue(String.valueOf(message.get("fcontenturl")).endsWith("/index.html?formId=lc_arrival&creditId=1001"));
    }
}
