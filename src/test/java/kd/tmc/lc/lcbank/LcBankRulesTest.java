/*
 * Checks the refusals around the bank operations and what the failing paths leave behind. Letters
 * come from LcBankJobsTest.letters, and the count of rows in t_bank_instruction shows whether a
 * send reached the bank. Two tests call services directly, LetterCreditCommitBeService.process and
 * OpenCreditService.rollback, to reach their own guards and undo path without going through the
 * operation.
 */
package kd.tmc.lc.lcbank;

import static kd.tmc.lc.lcbank.LcBankJobsTest.lc;
import static kd.tmc.lc.lcbank.LcBankJobsTest.letters;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import bank.Pulls;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Db;
import kd.tmc.lc.JobTestBase;
import kd.tmc.lc.business.opservice.ebservice.service.lettercredit.OpenCreditService;
import kd.tmc.lc.business.opservice.lettercredit.LetterCreditCommitBeService;

/** The status guards and the bank's error and rollback paths the bank jobs rest on. */
class LcBankRulesTest extends JobTestBase {

    static long instructions() {
        // The count is read through Number so that whatever numeric type comes back can be widened
        // to long.
        return ((Number) Db.query("select count(*) n from t_bank_instruction").get(0).get("n")).longValue();
    }

    @Test
    void commitbeRefusesWhatMayNotBeSent() throws Exception {
        // 1001 is valid and is sent first so that a second send can be refused. Each other letter
        // breaks one rule: offline channel, org 101 with no setting, an open date of 2024-01-01,
        // or a bank source.
        letters("", "\"id\": 1001", "\"id\": 1002, \"tradechannel\": \"offline\"", "\"id\": 1004, \"org\": 101",
                "\"id\": 1005, \"bizdate\": \"2024-01-01\"", "\"id\": 1009, \"datasources\": \"bank\"");
        assertDone(run("lc_lettercredit", "commitbe", 1001));
        assertRefused(run("lc_lettercredit", "commitbe", 1002), "请选择交易渠道为银企直联的单据。");
        assertRefused(run("lc_lettercredit", "commitbe", 1001), "单据已提交银企直联，不能重复提交。");
        assertRefused(run("lc_lettercredit", "commitbe", 1004), "未在银企直联设置中配置开证账号");
        assertRefused(run("lc_lettercredit", "commitbe", 1005), "开证日期大于当前日");
        assertRefused(run("lc_lettercredit", "commitbe", 1009), "不允许再次提交银企直联");
        // the service's own guard: a bill whose stored status is no longer blank is not sent again
        KDBizException e = assertThrows(KDBizException.class,
                () -> new LetterCreditCommitBeService().process(new DynamicObject[]{lc(1001)}));
        // Called directly, without the operation's validation, the service still refuses 1001
        // because its stored status is already BP.
        assertTrue(e.getMessage().contains("有未完成的开证业务单据"));
        assertEquals("BP", lc(1001).getString("bebankstatus"));
        // Exactly one instruction exists: only the first send of 1001 reached the bank.
        assertEquals(1, instructions());
    }

    @Test
    void commitbeBankErrorMarksTheLetterUnconfirmedAndRollbackClearsIt() throws Exception {
        letters("", "\"id\": 1001");
        // Repoints the direct-connection setting at account 301, numbered 999, which the bank
        // books do not list, so the bank rejects the send.
        load("""
            {"records": {"bd_accountbanks": [{"id": 301, "number": "999", "defaultcurrency": 1}],
                         "lc_directconnset": [{"id": 1, "org": 100, "banktype": 1001, "enable": true, "defaultaccount": 301}]}}""");
        assertRefused(run("lc_lettercredit", "commitbe", 1001), "unknown account 999");
        assertEquals("NC", lc(1001).getString("bebankstatus"));
        assertNotNull(lc(1001).getDate("submittime"));
        // The letter is marked NC and given a submit time even though no instruction was written.
        assertEquals(0, instructions());
        // nothing reached the bank: the bill's submitted mark is taken back
        new OpenCreditService(lc(1001)).rollback("bank link down", null);
        // rollback returns the bank status to an empty string and clears the submit time.
        assertEquals("", lc(1001).getString("bebankstatus"));
        assertNull(lc(1001).getDate("submittime"));
    }

    @Test
    void syncstatusRefusesSettledLettersAndReportsTheBanksError() throws Exception {
        letters("", "\"id\": 1001, \"bebankstatus\": \"TS\"", "\"id\": 1002", "\"id\": 1003, \"bebankstatus\": \"BP\"");
        // A letter at TS and a letter never sent (blank status) are both outside the statuses that
        // may be synced.
        assertRefused(run("lc_lettercredit", "syncstatus", 1001), "只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。");
        assertRefused(run("lc_lettercredit", "syncstatus", 1002), "只有操作状态为银企处理中或银行处理中或交易未确认的单据才能同步状态。");
        // a batch the bank never booked: the bank's refusal is reported and the letter marked unconfirmed
        assertRefused(run("lc_lettercredit", "syncstatus", 1003), "unknown batch 1003");
        // Letter 1003 is at BP but was never sent, so the bank knows no batch 1003; its error is
        // passed through and the letter is set to NC.
        assertEquals("NC", lc(1003).getString("bebankstatus"));
    }

    @Test
    void batchsyncstatusRefusesSettledSelectionsAndIgnoresNoSelection() throws Exception {
        letters("", "\"id\": 1001, \"bebankstatus\": \"TS\"", "\"id\": 1002, \"bebankstatus\": \"TF\"", "\"id\": 1003, \"bebankstatus\": \"BP\"");
        // Any selected row at TS or TF refuses the whole selection, and letter 1003 keeps BP.
        assertRefused(run("lc_lettercredit", "batchsyncstatus", 1003, "selectRowId=[1001,1003]"), "交易成功和交易失败的状态不支持同步，请重新选择。");
        assertRefused(run("lc_lettercredit", "batchsyncstatus", 1003, "selectRowId=[1002]"), "交易成功和交易失败的状态不支持同步，请重新选择。");
        assertEquals("BP", lc(1003).getString("bebankstatus"));
        // Without selectRowId the operation succeeds but syncs nothing, so 1003 stays at BP.
        assertDone(run("lc_lettercredit", "batchsyncstatus", 1003));
        assertEquals("BP", lc(1003).getString("bebankstatus"));
    }

    @Test
    void recommitbeRefusesLettersNotFailedOrResubmitted() throws Exception {
        letters("", "\"id\": 1001, \"bebankstatus\": \"BP\"", "\"id\": 1003, \"bebankstatus\": \"TF\"");
        assertRefused(run("lc_lettercredit", "recommitbe", 1001), "请选择交易失败且失败重提为否的单据。");
        assertDone(run("lc_lettercredit", "recommitbe", 1003));
        // After the first recommitbe, 1003 is flagged as resubmitted, so a second attempt is
        // refused, and exactly one clone refers back to LC-1003.
        assertRefused(run("lc_lettercredit", "recommitbe", 1003), "请选择交易失败且失败重提为否的单据。");
        assertEquals(1, Db.query("select fid from t_lc_lettercredit where fresubmitsrcno = ?", "LC-1003").size());
    }

    @Test
    void queryCreditBankErrorIsThrown() throws Exception {
        letters(LcBankJobsTest.CREDITS);
        // org 101 has no direct-connection setting, so the bank knows no account for it
        KDBizException e = assertThrows(KDBizException.class,
                () -> Pulls.run("queryCredit", Map.of("org", "101", "bank", "1001", "startdate", "20240101", "enddate", "20240131")));
        assertTrue(e.getMessage().contains("在线获取信用证信息时"));
        // The failed pull stores no results.
        assertTrue(LcBankJobsTest.results().isEmpty());
    }

    @Test
    void updateStatSaveRefusesMissingOrTakenCreditNumbersAndSettledSources() throws Exception {
        // Letter 1006 already holds credit number NC-1; 1007 sits at NC and 1008 at BP.
        letters("", "\"id\": 1006, \"tradechannel\": \"offline\", \"creditno\": \"NC-1\"", "\"id\": 1007, \"bebankstatus\": \"NC\"",
                "\"id\": 1008, \"bebankstatus\": \"BP\"");
        load("""
            {"records": {"lc_onlineupdatestat": [
              {"id": 1, "billtype": "lc_lettercredit", "entryentity": [{"srcid": 1007, "statusnew": "TS"}]},
              {"id": 2, "billtype": "lc_lettercredit", "entryentity": [{"srcid": 1007, "statusnew": "TS", "creditno": "NC-1"}]},
              {"id": 3, "billtype": "lc_lettercredit", "entryentity": [{"srcid": 1008, "statusnew": "TF"}]}]}}""");
        // Update 1 sets TS with no credit number, update 2 gives NC-1, which 1006 already holds,
        // and update 3 targets 1008, which is not unconfirmed.
        assertRefused(run("lc_onlineupdatestat", "save", 1), "修改交易成功需要输入信用证号。");
        assertRefused(run("lc_onlineupdatestat", "save", 2), "信用证号为NC-1的开证处理单已存在");
        assertRefused(run("lc_onlineupdatestat", "save", 3), "操作状态已不再是“交易未确认”");
        // None of the three refused saves changes the source letters' statuses.
        assertEquals("NC", lc(1007).getString("bebankstatus"));
        assertEquals("BP", lc(1008).getString("bebankstatus"));
    }
}
