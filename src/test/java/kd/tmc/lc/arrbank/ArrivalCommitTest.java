/*
 * Runs each commit, resend and sync operation of lc_arrival against the test bank and checks both
 * the bill's bank status and the bank's notice state. Arrivals 2001 to 2005 stand in turn for
 * accept, payment, protest, payment after acceptance and a failed payment, as the refusals and
 * results below show. A commit only reaches the bank when SEND is passed.
 */
package kd.tmc.lc.arrbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Db;

/** lc_arrival commitaccept, commitpay, commitacptpay, commitprotest, recommitbe, syncstatus and batchsyncstatus against the bank. */
class ArrivalCommitTest extends ArrBankBase {
    /**
     * Option variable without which the commit operations succeed but send nothing, as
     * commitWithoutTheSendVariableWritesNothing shows.
     */
    private static final String SEND = "EXECUTE_COMMITBE_SERVICE=1";

    @Test
    void commitAcceptSendsTheArrivalToTheBank() {
        Db.update("update t_lc_arrival set fremark = 'Pay on sight' where fid = 2001");
        // OPETYPE sets the operation type stored on the bill, here accept.
        assertDone(run("lc_arrival", "commitaccept", 2001, SEND, "OPETYPE=accept"));
        // the bill's remark is the request's transaction postscript
        assertTrue(((String) Db.query("select frequest from t_eb_banklog").get(0).get("frequest")).contains("\"txnPscpt\":\"Pay on sight\""));
        DynamicObject arrival = bill("lc_arrival", 2001);
        // BP is the state right after the bank takes the instruction; TS only comes later from a
        // status sync.
        assertEquals("BP", arrival.getString("acceptbebankstatus"));
        assertEquals("accept", arrival.getString("opetype"));
        // Each successful send adds one commit row, the kind of row getCommitBatchSeqId reads.
        assertEquals(1, arrival.getDynamicObjectCollection("commitentry").size());
        assertEquals("accepted", notice("R1"));
    }

    @Test
    void commitPaySendsThePayment() {
        assertDone(run("lc_arrival", "commitpay", 2002, SEND));
        assertEquals("BP", bill("lc_arrival", 2002).getString("bebankstatus"));
        assertEquals("payment", bill("lc_arrival", 2002).getString("opetype"));
        assertEquals("paid", notice("R2"));
    }

    @Test
    void commitAcptPayPaysAnAcceptedArrival() {
        assertDone(run("lc_arrival", "commitacptpay", 2004, SEND, "OPETYPE=payment"));
        assertEquals("BP", bill("lc_arrival", 2004).getString("bebankstatus"));
        assertEquals("paid", notice("R4"));
    }

    @Test
    void commitProtestRefusesTheDocuments() {
        assertDone(run("lc_arrival", "commitprotest", 2003, SEND));
        assertEquals("protest", bill("lc_arrival", 2003).getString("opetype"));
        assertEquals("BP", bill("lc_arrival", 2003).getString("bebankstatus"));
        assertEquals("refused", notice("R3"));
    }

    @Test
    void commitsRefuseAnotherArrivalWayOrAResend() {
        assertRefused(run("lc_arrival", "commitaccept", 2002, SEND), "请选择到单处理方式为承兑的单据。");
        assertRefused(run("lc_arrival", "commitpay", 2001, SEND), "请选择到单处理方式为付款的单据。");
        assertRefused(run("lc_arrival", "commitprotest", 2001, SEND), "请选择到单处理方式为拒付的单据。");
        // commitacptpay requires the accept status TS, which 2001 lacks.
        assertRefused(run("lc_arrival", "commitacptpay", 2001, SEND), "请选择承兑直联提交状态为交易成功的单据。");
        assertDone(run("lc_arrival", "commitpay", 2002, SEND));
        // A bill already sent is refused, and the refusal adds no commit row.
        assertRefused(run("lc_arrival", "commitpay", 2002, SEND), "单据已提交银企直联，不能重复提交。");
        assertEquals(1, bill("lc_arrival", 2002).getDynamicObjectCollection("commitentry").size());
    }

    @Test
    void commitWithoutTheSendVariableWritesNothing() {
        assertDone(run("lc_arrival", "commitpay", 2002));
        assertEquals("", bill("lc_arrival", 2002).getString("bebankstatus"));
        assertEquals("received", notice("R2"));
    }

    @Test
    void bankFailureAndUnreachableAccount() {
        // the bank refuses a protest of documents it already accepted: the instruction fails (TF)
        Db.update("update t_bank_received set fstate = 'accepted' where freceivedno = 'R3'");
        // The operation itself succeeds; the bank's refusal is recorded as TF on the bill.
        assertDone(run("lc_arrival", "commitprotest", 2003, SEND));
        assertEquals("TF", bill("lc_arrival", 2003).getString("bebankstatus"));
        // an account the bank does not hold: the link error marks the bill NC and fails the operation
        Db.update("update t_bank_account set faccno = 'other'");
        // Here the operation fails, yet the NC status is still stored on the bill.
        assertRefused(run("lc_arrival", "commitaccept", 2001, SEND, "OPETYPE=accept"), "unknown account");
        assertEquals("NC", bill("lc_arrival", 2001).getString("acceptbebankstatus"));
    }

    @Test
    void recommitSendsAFailedCommitAgainByItsType() {
        // Arrival 2005 failed as a payment, so recommit sends it as a payment again and flags it
        // as resubmitted.
        assertDone(run("lc_arrival", "recommitbe", 2005));
        DynamicObject arrival = bill("lc_arrival", 2005);
        assertEquals("BP", arrival.getString("bebankstatus"));
        assertTrue(arrival.getBoolean("isresubmit"));
        assertEquals(1, arrival.getDynamicObjectCollection("commitentry").size());
        assertEquals("paid", notice("R5"));
    }

    @Test
    void recommitUsesTheAcceptStatusAndRefusesABillNotFailed() {
        // With the accept status TF and type accept, recommit works from the accept status rather
        // than bebankstatus.
        Db.update("update t_lc_arrival_e set facceptbebankstatus = 'TF', fopetype = 'accept' where fid = 2001");
        assertDone(run("lc_arrival", "recommitbe", 2001));
        assertEquals("BP", bill("lc_arrival", 2001).getString("acceptbebankstatus"));
        assertEquals("accepted", notice("R1"));
        // After the resend the status is BP, not TF, so a second recommit is refused; 2002 has
        // never failed.
        assertRefused(run("lc_arrival", "recommitbe", 2001), "请选择交易失败的单据。");
        assertRefused(run("lc_arrival", "recommitbe", 2002), "请选择交易失败的单据。");
    }

    @Test
    void syncStatusAppliesTheBanksPayment() {
        assertDone(run("lc_arrival", "commitpay", 2002, SEND));
        // The sync moves the committed payment to TS: its 300 outstanding goes into one payment
        // row, and the letter's total arrival amount reaches 300 as well.
        assertDone(run("lc_arrival", "syncstatus", 2002));
        DynamicObject arrival = bill("lc_arrival", 2002);
        assertEquals("TS", arrival.getString("bebankstatus"));
        assertEquals("pay", arrival.getString("arrivalstatus"));
        assertEquals(0, arrival.getBigDecimal("todoamount").signum());
        assertEquals(0, new BigDecimal("300").compareTo(arrival.getDynamicObjectCollection("entrys").get(0).getBigDecimal("arrpayamount")));
        assertEquals(0, new BigDecimal("300").compareTo(bill("lc_lettercredit", 1001).getBigDecimal("totalarramount")));
    }

    @Test
    void batchSyncConfirmsAcceptAndProtestAndPaysAnAcceptedArrivalOnce() {
        assertDone(run("lc_arrival", "commitaccept", 2001, SEND, "OPETYPE=accept"));
        assertDone(run("lc_arrival", "commitprotest", 2003, SEND));
        assertDone(run("lc_arrival", "commitacptpay", 2004, SEND, "OPETYPE=payment"));
        // The bills to sync are listed in selectRowId, here all three commits above.
        assertDone(run("lc_arrival", "batchsyncstatus", 2001, "selectRowId=[2001,2003,2004]"));
        assertEquals("confirm", bill("lc_arrival", 2001).getString("arrivalstatus"));
        assertEquals("TS", bill("lc_arrival", 2001).getString("acceptbebankstatus"));
        assertEquals("confirm", bill("lc_arrival", 2003).getString("arrivalstatus"));
        assertEquals("pay", bill("lc_arrival", 2004).getString("arrivalstatus"));
        // accept 500 and protest 200 count on the letter; the accepted 2004 is not counted again when paid
        assertEquals(0, new BigDecimal("700").compareTo(bill("lc_lettercredit", 1001).getBigDecimal("totalarramount")));
    }

    @Test
    void syncRefusesSettledBills() {
        // 2004 and 2005 already hold a final bank status, so neither sync operation accepts them.
        assertRefused(run("lc_arrival", "syncstatus", 2004), "只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。");
        assertRefused(run("lc_arrival", "syncstatus", 2005), "只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。");
        assertRefused(run("lc_arrival", "batchsyncstatus", 2004, "selectRowId=[2004]"), "交易成功和交易失败的状态不支持同步，请重新选择。");
    }
}
