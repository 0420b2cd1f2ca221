/*
 * Runs operations on four bill types, lc_bizapply, lc_receipt, lc_present and lc_recconfig, over
 * the records in receipt/bills.json, which is loaded before every scenario. Each scenario either
 * checks that an operation is done and then reads the bill's status or fields, or checks that it
 * is refused with a given message. The put helper adds or overrides single records on top of the
 * fixture to reach cases the fixture does not hold.
 */
package kd.tmc.lc.receipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.lc.JobTestBase;

/** Jobs of the business apply, the received credit (lc_receipt), the presentation (lc_present) and the receipt-confirm form. */
class ReceiptJobsTest extends JobTestBase {
    /**
     * Loads the shared bills before each scenario, so every test method starts from the fixture
     * plus only its own put calls.
     */
    @BeforeEach
    void bills() throws Exception {
        load(new String(getClass().getResourceAsStream("/receipt/bills.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Wraps one record into the records map that load takes. The record text is spliced in as it
     * is, so it must be a complete JSON object.
     */
    private static void put(String entity, String record) throws Exception {
        load("{\"records\": {\"" + entity + "\": [" + record + "]}}");
    }

    private static String status(String entity, long id) {
        return bill(entity, id).getString("billstatus");
    }

    @Test
    void bizApplySubmit() {
        // Bill 3001 submits with no warnings at all.
        OperationResult result = run("lc_bizapply", "submit", 3001);
        assertDone(result);
        assertTrue(result.getWarnings().isEmpty());
        OperationResult warned = run("lc_bizapply", "submit", 3002);
        assertDone(warned);
        // Bill 3002's submit completes but warns that only 100 of the limit is available, and that
        // warning does not stop it from reaching status B.
        assertTrue(warned.getWarnings().get(0).getMessage().contains("授信额度可用额度100不足"));
        assertEquals("B", status("lc_bizapply", 3002));
        assertRefused(run("lc_bizapply", "submit", 3003), "请填写\"受益人\"。");
        assertRefused(run("lc_bizapply", "submit", 3004), "请填写[申请原因]。");
        // A refused submit leaves 3004 at status A.
        assertEquals("A", status("lc_bizapply", 3004));
    }

    @Test
    void bizApplyUnaudit() {
        // Unaudit takes 3011 back to A, while 3012 and 3013 are each refused with their own
        // message.
        assertDone(run("lc_bizapply", "unaudit", 3011));
        assertEquals("A", status("lc_bizapply", 3011));
        assertRefused(run("lc_bizapply", "unaudit", 3012), "闭卷的业务申请，不允许再做反审核。");
        assertRefused(run("lc_bizapply", "unaudit", 3013), "信用证状态非已登记，不能反审核。");
    }

    @Test
    void receiptSaveSubmitUnaudit() throws Exception {
        assertDone(run("lc_receipt", "save", 2001));
        // Saving receipt 2001 sets its notarramount to 800.
        assertEquals(0, new BigDecimal("800").compareTo(bill("lc_receipt", 2001).getBigDecimal("notarramount")));
        assertDone(run("lc_receipt", "submit", 2001));
        assertDone(run("lc_receipt", "audit", 2001));
        assertDone(run("lc_receipt", "unaudit", 2001));
        // Unaudit takes the audited receipt back to status A.
        assertEquals("A", status("lc_receipt", 2001));
        assertRefused(run("lc_receipt", "save", 2002), "请填写“金额”。");
        // Receipt 2004 is given only an org, a currency and status A, so its submit is refused for
        // the missing field.
        put("lc_receipt", "{\"id\": 2004, \"billno\": \"RE-4\", \"org\": 100, \"currency\": 1, \"billstatus\": \"A\"}");
        assertRefused(run("lc_receipt", "submit", 2004), "请填写\"开证人\"。");
        assertRefused(run("lc_receipt", "unaudit", 2002), "初始化生成的信用证收证单据，不允许反审核。");
        // The refused unaudit leaves 2002 at status C.
        assertEquals("C", status("lc_receipt", 2002));
    }

    @Test
    void receiptClose() throws Exception {
        // Receipt 2003 is first refused over its presentations, and 2001 over its statuses.
        assertRefused(run("lc_receipt", "close", 2003), "只有收证处理关联的交单全部已收款");
        assertRefused(run("lc_receipt", "close", 2001), "只有单据状态为已审核且信用证状态为已登记");
        // Once 2003's only listed presentation has a doneamount of 100, close goes through:
        // creditstatus becomes close and billstatus stays C.
        put("lc_present", "{\"id\": 4003, \"lettercredit\": 2003, \"doneamount\": 100}");
        assertDone(run("lc_receipt", "close", 2003));
        assertEquals("close", bill("lc_receipt", 2003).getString("creditstatus"));
        assertEquals("C", status("lc_receipt", 2003));
    }

    @Test
    void presentSaveSubmitUnaudit() {
        assertDone(run("lc_present", "save", 4001));
        assertRefused(run("lc_present", "save", 4002), "请填写“金额”。");
        assertDone(run("lc_present", "submit", 4001));
        assertEquals("B", status("lc_present", 4001));
        assertDone(run("lc_present", "unaudit", 4002));
        // Unaudit takes 4002 to A, after which its submit is refused for a missing field.
        assertEquals("A", status("lc_present", 4002));
        assertRefused(run("lc_present", "submit", 4002), "请填写\"开证人\"。");
        assertRefused(run("lc_present", "unaudit", 4003), "单据状态必须为已审核&交单状态必须为交单已登记才能反审核。");
    }

    @Test
    void presentAudit() throws Exception {
        assertDone(run("lc_present", "submit", 4001));
        assertDone(run("lc_present", "audit", 4001));
        assertEquals("C", status("lc_present", 4001));
        // Presentation 4004 repeats arrivalno AN2 under receipt 2001, and its audit is refused.
        put("lc_present", "{\"id\": 4004, \"lettercredit\": 2001, \"benefiter\": 100, \"arrivalno\": \"AN2\", \"arrivalamount\": 10, \"billstatus\": \"B\"}");
        assertRefused(run("lc_present", "audit", 4004), "已有相同编号的到单单据，自动生成失败。");
        put("lc_present", "{\"id\": 4007, \"billstatus\": \"B\"}");
        // When 4007 and 4004 are audited in one run, 4004's refusal is still reported.
        assertRefused(run("lc_present", "audit", 4007, 4004), "已有相同编号的到单单据，自动生成失败。");
    }

    @Test
    void presentConfirmUnconfirm() throws Exception {
        assertDone(run("lc_present", "confirm", 4002));
        assertRefused(run("lc_present", "confirm", 4003), "只有交单状态为交单已登记，才可以进行确认。");
        // 4003 cannot be confirmed, but its confirm can be undone.
        assertDone(run("lc_present", "unconfirm", 4003));
        // A presentation linked to a collection bill, as isreceipt marks, refuses unconfirm.
        put("lc_present", "{\"id\": 4005, \"billstatus\": \"C\", \"arrivalstatus\": \"confirm\", \"isreceipt\": true}");
        assertRefused(run("lc_present", "unconfirm", 4005), "交单已被收款单关联，请先删除下游单据再做取消确认。");
    }

    @Test
    void presentFinancUnfinanc() throws Exception {
        assertDone(run("lc_present", "financ", 4003));
        assertRefused(run("lc_present", "unfinanc", 4003), "未进行交单融资，不能操作融资释放。");
        // 4005 is already forfaited and already has a financing applied, so financ is refused
        // while unfinanc goes through.
        put("lc_present", "{\"id\": 4005, \"billstatus\": \"C\", \"arrivalstatus\": \"confirm\", \"todoamount\": 9, \"isforfaiting\": true, \"isfinancapply\": true}");
        assertRefused(run("lc_present", "financ", 4005), "交单已经操作福费廷，无法交单融资。");
        assertDone(run("lc_present", "unfinanc", 4005));
    }

    @Test
    void presentRecconfirmUnrecconfirm() throws Exception {
        assertDone(run("lc_present", "recconfirm", 4003));
        assertDone(run("lc_present", "unrecconfirm", 4003));
        // A protested, forfaited presentation with ispayconfig set refuses both recconfirm and its
        // undo.
        put("lc_present", "{\"id\": 4005, \"org\": 100, \"lettercredit\": 2003, \"billstatus\": \"C\", \"arrivalstatus\": \"confirm\", "
                + "\"arrivalamount\": 9, \"arrivalway\": \"protest\", \"ispayconfig\": true, \"isforfaiting\": true}");
        assertRefused(run("lc_present", "recconfirm", 4005), "对方非拒付的交单，才能做收款确认。");
        assertRefused(run("lc_present", "unrecconfirm", 4005), "已经关联了福费廷的交单，不允许再做取消收款确认。");
    }

    @Test
    void recConfigConfirm() {
        assertDone(run("lc_recconfig", "confirm", 4003));
        // Confirming 4001 is refused because the amount to collect is larger than what the
        // presentation allows.
        assertRefused(run("lc_recconfig", "confirm", 4001), "收款金额不能大于交单收款金额。");
    }
}
