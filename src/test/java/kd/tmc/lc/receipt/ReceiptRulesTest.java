/*
 * Covers the checks and refusal paths behind the receipt, presentation and business-apply
 * operations, using the same bills.json fixture that is loaded before each scenario. Each scenario
 * builds the one case it needs with put, runs a single operation, and checks whether it is refused
 * with a message or done. Several scenarios run the same bill twice, with a record changed in
 * between, to show which input decides the outcome.
 */
package kd.tmc.lc.receipt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.lc.JobTestBase;

/** The rules and error paths the receipt, presentation and business-apply jobs rest on. */
class ReceiptRulesTest extends JobTestBase {
    /**
     * Gives every scenario the same starting bills, and put overrides then apply to that scenario
     * only.
     */
    @BeforeEach
    void bills() throws Exception {
        load(new String(getClass().getResourceAsStream("/receipt/bills.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void put(String entity, String record) throws Exception {
        load("{\"records\": {\"" + entity + "\": [" + record + "]}}");
    }

    @Test
    void applySubmitRulesByBizType() throws Exception {
        // Open apply 3005 has an upper share of 10 on an amount of 1000, so 1000 × (1 + 10 / 100)
        // = 1100 and a creditamount of 1100.01 is just above it. Guarantee 3 is set with no surety
        // rows.
        put("lc_bizapply", "{\"id\": 3005, \"biztype\": \"open\", \"currency\": 1, \"amount\": 1000, \"amountscaleupper\": 10, "
                + "\"creditamount\": 1100.01, \"benefiterother\": \"Acme\", \"guarantee\": \"3\"}");
        // The same submit is run twice, and each run is checked for one of the two refusal
        // messages.
        assertRefused(run("lc_bizapply", "submit", 3005), "实际占用授信金额不能大于溢短装金额浮动上限。");
        assertRefused(run("lc_bizapply", "submit", 3005), "担保方式包含保证金时，请关联保证金。");
        // Edit apply 3006 on letter 1001 has guarantee 1,3 and isforward set but no forward days,
        // which gives two separate refusals.
        put("lc_bizapply", "{\"id\": 3006, \"biztype\": \"edit\", \"applyreason\": \"r\", \"lettercredit\": 1001, \"currency\": 1, "
                + "\"amount\": 1000, \"guarantee\": \"1,3\", \"benefiterother\": \"Acme\", \"isforward\": true}");
        assertRefused(run("lc_bizapply", "submit", 3006), "改证申请前后担保方式应同时包含（不包含）保证金。");
        assertRefused(run("lc_bizapply", "submit", 3006), "请填写\"远期天数\"。");
        put("lc_bizapply", "{\"id\": 3008, \"biztype\": \"edit\", \"applyreason\": \"r\", \"currency\": 1, \"amount\": 1000, \"benefiterother\": \"Acme\"}");
        // In a run of 3008 and 3001, only 3008 is refused, and 3001 still appears among the
        // success ids, so one failing bill does not stop the others.
        OperationResult result = run("lc_bizapply", "submit", 3008, 3001);
        assertRefused(result, "请填写[信用证号]。");
        assertTrue(result.getSuccessPkIds().contains(3001L));
        // Repeal apply 3007 carries a surety row, which is refused whatever the letter's state.
        put("lc_bizapply", "{\"id\": 3007, \"biztype\": \"repeal\", \"applyreason\": \"r\", \"lettercredit\": 1001, \"benefiterother\": \"Acme\", "
                + "\"entry_surety\": [{\"suretyamount\": 1}]}");
        assertRefused(run("lc_bizapply", "submit", 3007), "非开证申请不能关联保证金。");
        // Once letter 1001 is closed, submitting 3007 also reports the credit-status refusal.
        put("lc_lettercredit", "{\"id\": 1001, \"creditstatus\": \"close\", \"billstatus\": \"C\"}");
        assertRefused(run("lc_bizapply", "submit", 3007), "信用证状态不为已登记。");
    }

    @Test
    void applyUnauditRepealNeedsRepealedCredit() throws Exception {
        put("lc_bizapply", "{\"id\": 3014, \"biztype\": \"repeal\", \"lettercredit\": 1001, \"billstatus\": \"C\"}");
        // Unaudit of repeal apply 3014 needs letter 1001 to be at creditstatus repeal, and passes
        // once it is.
        assertRefused(run("lc_bizapply", "unaudit", 3014), "信用证状态不为已撤证。");
        put("lc_lettercredit", "{\"id\": 1001, \"creditstatus\": \"repeal\", \"billstatus\": \"C\"}");
        assertDone(run("lc_bizapply", "unaudit", 3014));
    }

    @Test
    void receiptSubmitNeedsForwardDays() throws Exception {
        // With isforward set, submit needs forwarddays, and 30 is enough.
        put("lc_receipt", "{\"id\": 2004, \"benefiterother\": \"Buyer\", \"isforward\": true}");
        assertRefused(run("lc_receipt", "submit", 2004), "请填写\"远期天数\"。");
        put("lc_receipt", "{\"id\": 2004, \"benefiterother\": \"Buyer\", \"isforward\": true, \"forwarddays\": 30}");
        assertDone(run("lc_receipt", "submit", 2004));
    }

    @Test
    void receiptCloseSkipsForfaitedAndProtestedPresents() throws Exception {
        // Both presentations still have amounts to do, but one is forfaited and one is protested,
        // so neither blocks the close of 2003.
        put("lc_present", "{\"id\": 4003, \"lettercredit\": 2003, \"todoamount\": 50, \"isforfaiting\": true}");
        put("lc_present", "{\"id\": 4006, \"lettercredit\": 2003, \"todoamount\": 5, \"arrivalway\": \"protest\"}");
        assertDone(run("lc_receipt", "close", 2003));
    }

    @Test
    void presentAuditChecksOnlyWithParameterAndInternalBeneficiary() throws Exception {
        // With beneficiary 101 the audit of 4004 passes.
        put("lc_present", "{\"id\": 4004, \"lettercredit\": 2001, \"benefiter\": 101, \"arrivalno\": \"AN2\", \"arrivalamount\": 10, \"billstatus\": \"B\"}");
        assertDone(run("lc_present", "audit", 4004));
        put("lc_present", "{\"id\": 4004, \"lettercredit\": 2001, \"benefiter\": 100, \"arrivalno\": \"AN2\", \"arrivalamount\": 10, \"billstatus\": \"B\"}");
        // With beneficiary 100, which the presentAudit scenario shows is refused, the audit passes
        // once letter 1001 is overridden with credit number RC1 and benefitertype other.
        put("lc_lettercredit", "{\"id\": 1001, \"creditno\": \"RC1\", \"billstatus\": \"C\", \"benefitertype\": \"other\"}");
        assertDone(run("lc_present", "audit", 4004));
    }

    @Test
    void recconfirmRules() throws Exception {
        // Presentation 4005 belongs to org 101 and has ispayconfig set, so both recconfirm and its
        // undo are refused.
        put("lc_present", "{\"id\": 4005, \"org\": 101, \"billstatus\": \"C\", \"arrivalstatus\": \"confirm\", \"arrivalamount\": 9, \"ispayconfig\": true}");
        assertRefused(run("lc_present", "recconfirm", 4005), "参数选择为“交单关联收款单”，不能基于交单直接做收款确认。");
        assertRefused(run("lc_present", "unrecconfirm", 4005), "不能基于交单直接做取消收款确认。");
        // A cas_recbill sourced from 4003 blocks recconfirm, and the message names that bill's
        // number, REC-1.
        put("cas_recbill", "{\"id\": 7001, \"billno\": \"REC-1\", \"sourcebillid\": 4003}");
        assertRefused(run("lc_present", "recconfirm", 4003), "REC-1");
        // Presentation 4003 is given a lockamount of 9 against an arrivalamount of 9, which is
        // enough to refuse unrecconfirm.
        put("lc_present", "{\"id\": 4003, \"org\": 100, \"lettercredit\": 2003, \"billstatus\": \"C\", \"arrivalstatus\": \"confirm\", \"arrivalamount\": 9, \"lockamount\": 9}");
        assertRefused(run("lc_present", "unrecconfirm", 4003), "才可发起取消收款确认。");
        // Closing upstream receipt 2003 changes the refusal to one naming RE-3. In a run of 4005
        // and 4003, that message is still reported for 4003.
        put("lc_receipt", "{\"id\": 2003, \"billno\": \"RE-3\", \"billstatus\": \"C\", \"creditstatus\": \"close\"}");
        assertRefused(run("lc_present", "unrecconfirm", 4003), "上游收证处理:RE-3信用状态为“已闭卷”");
        assertRefused(run("lc_present", "unrecconfirm", 4005, 4003), "上游收证处理:RE-3信用状态为“已闭卷”");
    }

    @Test
    void recConfigConfirmRules() throws Exception {
        put("lc_recconfig", "{\"id\": 4003, \"prereceiptamount\": 60, \"todoamount\": 50, \"receiptamount\": 40}");
        assertRefused(run("lc_recconfig", "confirm", 4003), "交单收款金额不能大于未收款金额。");
        // At 50 the amount check is met, and isinit on presentation 4003 then refuses the confirm.
        put("lc_present", "{\"id\": 4003, \"isinit\": true}");
        put("lc_recconfig", "{\"id\": 4003, \"prereceiptamount\": 50, \"todoamount\": 50, \"receiptamount\": 40}");
        assertRefused(run("lc_recconfig", "confirm", 4003), "初始化生成的交单单据，不允许生成付款单。");
    }
}
