/*
 * Checks the validation rules, totals and side effects behind the arrival operations, one rule at
 * a time. Each test starts from the shared arrival fixture and adds arrivals through the arrival
 * helper, which takes a registered, audited, offline bill of 100 on letter of credit 1002 and
 * overrides it with a JSON fragment. Most tests run a single operation and check that its result
 * contains each expected refusal. Some also count the errors to prove that no others were raised.
 */
package kd.tmc.lc.arrival;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Db;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.lc.JobTestBase;

/** The status rules, totals and error paths the arrival jobs rest on (fixture: arrival/bills.json). */
class ArrivalRulesTest extends JobTestBase {
    /**
     * Each test starts from the same shared fixture.
     */
    @BeforeEach
    void bills() throws Exception {
        load(new String(getClass().getResourceAsStream("/arrival/bills.json").readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Adds an arrival: a registered, audited, offline bill of 100 on LC 1002, with the given fields replacing those. */
    private static DynamicObject arrival(long id, String fields) throws Exception {
        // The fragment is appended after the defaults, so a repeated key such as billstatus
        // appears twice and the later value is the one meant to win; an empty fragment adds
        // nothing and leaves no trailing comma.
        load("{\"records\": {\"lc_arrival\": [{\"id\": " + id + ", \"billno\": \"AR-" + id + "\", \"billstatus\": \"C\", \"org\": 100,"
                + " \"lettercredit\": 1002, \"arrivalamount\": 100, \"arrivalcurrency\": 1, \"arrivalstatus\": \"register\","
                + " \"arrivaltype\": \"credit\", \"tradechannel\": \"offline\", \"benefiterother\": \"Seller\", \"endpaydate\": \"2030-01-31\","
                + " \"todoamount\": 100" + (fields.isEmpty() ? "" : ", " + fields) + "}]}}");
        // Returns the bill as read back after loading.
        return bill("lc_arrival", id);
    }

    /**
     * Checks each expected part separately, so one result can be tested for several refusals at
     * once; the order of the messages is not checked.
     */
    private static void assertMessages(OperationResult result, String... parts) {
        for (String part : parts) {
            assertRefused(result, part);
        }
    }

    @Test
    void confirmBatchSumsPerLetterAndTakesNegotiatingDate() throws Exception {
        // Letter 1002 is negotiating with amount 1000, and its two arrivals of 100 and 50 are
        // confirmed in one run.
        load("{\"records\": {\"lc_lettercredit\": [{\"id\": 1002, \"billno\": \"LC-2\", \"billstatus\": \"C\", \"org\": 100, \"currency\": 1,"
                + " \"amount\": 1000, \"creditno\": \"CN2\", \"isnegotiating\": true, \"creditlimit\": 50, \"creditamount\": 1000}]}}");
        arrival(2011, "\"arrivalway\": \"payment\"");
        arrival(2012, "\"arrivalamount\": 50, \"endpaydate\": \"2030-03-01\", \"arrivalway\": \"accept\"");
        assertDone(run("lc_arrival", "arrconfirm", 2011, 2012, "confirm=true"));
        DynamicObject lc = bill("lc_lettercredit", 1002);
        // The batch adds both amounts to the one letter, giving 100 + 50 = 150 confirmed and 1000
        // - 150 = 850 not arrived.
        assertEquals(0, lc.getBigDecimal("totalarramount").compareTo(new java.math.BigDecimal(150)));
        assertEquals(0, lc.getBigDecimal("notarramount").compareTo(new java.math.BigDecimal(850)));
        // The letter takes 2030-03-01, the later of the two last payment dates, which comes from
        // 2012.
        assertEquals("2030-03-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(lc.getDate("endpaydate")));
        assertNull(CreditLimitServiceHelper.getCreditUseBill(2011, "lc_arrival"), "only protest occupies");
        // Neither audited nor registered: both messages.
        arrival(2013, "\"billstatus\": \"B\", \"arrivalstatus\": \"confirm\"");
        assertMessages(run("lc_arrival", "arrconfirm", 2013, "confirm=true"), "只有单据状态为已审核，才可以进行确认。",
                "只有到单状态为到单已登记，才可以进行确认。");
    }

    @Test
    void submitOnlyRelinksListedBillsAndChecksRequiredFields() throws Exception {
        // The billno option names AR-9999 rather than 2011, so submit succeeds but creates no link
        // to 1002 and stamps no exceed reason.
        arrival(2011, "\"billstatus\": \"A\"");
        assertDone(run("lc_arrival", "submit", 2011, "billno=AR-9999", "exceedreson=over"));
        assertTrue(BFTrackerServiceHelper.findTargetBills("lc_lettercredit", new Long[]{1002L}).isEmpty());
        assertTrue(bill("lc_arrival", 2011).getString("exceedreson").isEmpty());
        // 2012 lacks a beneficiary, a letter of credit and a last payment date, and has a letter
        // in its code; all four messages come back in one result.
        arrival(2012, "\"billstatus\": \"A\", \"lettercredit\": null, \"benefiterother\": \"\", \"endpaydate\": null, \"trancode\": \"01234A\"");
        assertMessages(run("lc_arrival", "submit", 2012), "请填写\"受益人\"。", "请填写\"信用证号\"。", "线下渠道时，最迟付款日期不能为空。",
                "交易编码必须为6位数字。");
        // The online channel needs an arrival bank, which the defaults do not set.
        arrival(2013, "\"billstatus\": \"A\", \"tradechannel\": \"online\"");
        assertRefused(run("lc_arrival", "submit", 2013), "银企渠道时，到单银行不能为空。");
        // Letter 1003 has creditstatus changing, which blocks submitting any arrival on it.
        load("{\"records\": {\"lc_lettercredit\": [{\"id\": 1003, \"billno\": \"LC-3\", \"creditstatus\": \"changing\"}]}}");
        arrival(2014, "\"billstatus\": \"A\", \"lettercredit\": 1003");
        assertRefused(run("lc_arrival", "submit", 2014), "存在在途的改证申请单，不允许提交。");
    }

    @Test
    void unArrConfirmRefusals() throws Exception {
        // 2011 is initialised, payment-confirmed and has a payment row without a pay bill id, so
        // both the payment-detail refusal and the initialised refusal come back.
        arrival(2011, "\"arrivalstatus\": \"confirm\", \"isinit\": true, \"ispayconfig\": true, \"entrys\": [{\"arrpayamount\": 10}]");
        assertMessages(run("lc_arrival", "unarrconfirm", 2011), "到单付款明细为空", "初始化生成的到单单据，不允许取消到单确认。");
        // Pay bill 9001 has status C and 9002 has status G; only the row pointing at the G bill
        // lets unconfirm pass.
        load("{\"records\": {\"cas_paybill\": [{\"id\": 9001, \"billstatus\": \"C\"}, {\"id\": 9002, \"billstatus\": \"G\"}]}}");
        arrival(2012, "\"arrivalstatus\": \"confirm\", \"entrys\": [{\"payid\": 9001}]");
        assertRefused(run("lc_arrival", "unarrconfirm", 2012), "到单付款明细为空");
        arrival(2013, "\"arrivalstatus\": \"confirm\", \"entrys\": [{\"payid\": 9002}]");
        assertDone(run("lc_arrival", "unarrconfirm", 2013));
        // A surety release bill whose repay bill is arrival 2014 blocks unconfirm.
        load("{\"records\": {\"fbd_suretyreleasebill\": [{\"id\": 9101, \"repaybillid\": 2014, \"repaybilltype\": \"lc_arrival\"}]}}");
        arrival(2014, "\"arrivalstatus\": \"confirm\"");
        assertRefused(run("lc_arrival", "unarrconfirm", 2014), "已生成保证金抵扣单，不允许取消到单确认。");
        // Marks letter 1002 as repealed directly in its table, which blocks unconfirm for arrival
        // 2015 on that letter.
        Db.update("update t_lc_lettercredit set fcreditstatus = 'repeal' where fid = 1002");
        arrival(2015, "\"arrivalstatus\": \"confirm\"");
        assertRefused(run("lc_arrival", "unarrconfirm", 2015), "信用证状态为已撤证的到单处理，不允许取消到单确认。");
    }

    @Test
    void unauditOnlineStatusRules() throws Exception {
        // Each online arrival below has an operation type paired with a bank status other than the
        // failure that type requires, so unaudit is refused with a message specific to that type.
        arrival(2011, "\"tradechannel\": \"online\", \"opetype\": \"accept\", \"acceptbebankstatus\": \"TS\"");
        assertRefused(run("lc_arrival", "unaudit", 2011), "请选择承兑失败的单据进行反审核。");
        arrival(2012, "\"tradechannel\": \"online\", \"opetype\": \"payment\", \"acceptbebankstatus\": \"TS\"");
        assertRefused(run("lc_arrival", "unaudit", 2012), "单据已承兑成功，不允许反审核。");
        arrival(2013, "\"tradechannel\": \"online\", \"opetype\": \"payment\", \"bebankstatus\": \"OS\"");
        assertRefused(run("lc_arrival", "unaudit", 2013), "请选择付款失败的单据进行反审核。");
        arrival(2014, "\"tradechannel\": \"online\", \"opetype\": \"protest\", \"bebankstatus\": \"BP\"");
        assertRefused(run("lc_arrival", "unaudit", 2014), "请选择拒付失败的单据进行反审核。");
        // An initialised bill is refused even though every other default field is in order.
        arrival(2015, "\"isinit\": true");
        assertRefused(run("lc_arrival", "unaudit", 2015), "初始化生成的到单单据，不允许反审核。");
        // An accept that failed clears only the accept fields.
        arrival(2016, "\"tradechannel\": \"online\", \"opetype\": \"accept\", \"acceptbebankstatus\": \"TF\", \"acceptreturnmsg\": \"no\","
                + " \"bebankstatus\": \"OS\", \"exceedreson\": \"over\"");
        // Unaudit of 2016 clears the accept status, the accept message and the exceed reason, but
        // leaves the payment bank status OS as it was loaded.
        assertDone(run("lc_arrival", "unaudit", 2016));
        DynamicObject arrival = bill("lc_arrival", 2016);
        assertEquals("", arrival.getString("acceptbebankstatus") + arrival.getString("acceptreturnmsg") + arrival.getString("exceedreson"));
        assertEquals("OS", arrival.getString("bebankstatus"));
    }

    @Test
    void buyerIntBillRules() throws Exception {
        // Each arrival below breaks one buyer-interest rule: already marked, online without the
        // required accept status, still registered rather than confirmed, or in a different
        // currency from 2002 when pushed with it.
        arrival(2011, "\"arrivalstatus\": \"confirm\", \"buyerint\": true");
        assertRefused(run("lc_arrival", "buyerint", 2011), "没有操作过买方付息才允许执行买方付息。");
        arrival(2012, "\"arrivalstatus\": \"confirm\", \"tradechannel\": \"online\", \"acceptbebankstatus\": \"OS\"");
        assertRefused(run("lc_arrival", "buyerint", 2012), "只有在“承兑直联提交状态”为交易成功时才能操作买方付息。");
        arrival(2013, "");
        assertRefused(run("lc_arrival", "buyerint", 2013), "单据状态为已审核，到单状态为到单已确认才允许执行买方付息。");
        arrival(2014, "\"arrivalstatus\": \"confirm\", \"arrivalcurrency\": 2");
        // Only the tail of the message is matched.
        assertRefused(run("lc_arrival", "buyerint", 2002, 2014), "均一致才允许执行买方付息。");
    }

    @Test
    void financRules() throws Exception {
        // 2011 is a protest that already has a financing request and is still registered, so three
        // refusals come back together.
        arrival(2011, "\"arrivalway\": \"protest\", \"isfinancapply\": true");
        assertMessages(run("lc_arrival", "financ", 2011), "已有下游融资申请单，不能重复生成。", "单据已审核/已确认才能融资。",
                "到单处理方式为拒付，无法操作融资。");
        // A surety release bill on 2002 adds exactly one error to an otherwise financeable
        // arrival; if the count is wrong, the supplier shows the message.
        load("{\"records\": {\"fbd_suretyreleasebill\": [{\"id\": 9101, \"repaybillid\": 2002, \"repaybilltype\": \"lc_arrival\"}]}}");
        OperationResult result = run("lc_arrival", "financ", 2002);
        assertEquals(1, result.getAllErrorOrValidateInfo().size(), () -> String.valueOf(result.getMessage()));
    }

    @Test
    void payConfirmRules() throws Exception {
        // With the app parameter paymethod set to 0 for org 100, unpayconfirm on the initialised
        // online arrival draws the four listed refusals.
        load("{\"records\": {\"fbp_appparam\": [{\"id\": 1, \"appid\": \"lc\", \"org\": 100, \"key\": \"paymethod\", \"value\": \"0\"}]}}");
        arrival(2011, "\"isinit\": true, \"tradechannel\": \"online\"");
        assertMessages(run("lc_arrival", "unpayconfirm", 2011), "不能基于到单直接做取消付款确认。", "才可发起取消付款确认。",
                "初始化生成的到单单据，不允许取消付款确认。", "银企直联的到单单据，不允许取消付款确认。");
        // Pay confirm 2011 shares its id with the initialised arrival, has an unaudited pay bill
        // sourced from it, and is marked as different-currency while both of its currencies are 1.
        load("{\"records\": {\"cas_paybill\": [{\"id\": 9001, \"billstatus\": \"A\", \"sourcebillid\": 2011}],"
                + " \"lc_payconfig\": [{\"id\": 2011, \"arrivalno\": \"AN-11\", \"arrpayamount\": 10, \"isdiffcur\": true,"
                + " \"arrivalcurrency\": 1, \"paycurrency\": 1}]}}");
        OperationResult result = run("lc_payconfig", "confirm", 2011);
        assertMessages(result, "付款币种与到单币种一致，请选择非异币种付款。", "初始化生成的到单单据，不允许生成收款单。");
        // Exactly three errors come back: the two matched here and one more that is not checked by
        // text.
        assertEquals(3, result.getAllErrorOrValidateInfo().size(), () -> messages(result));
    }

    @Test
    void preArrivalRequiredFieldsByType() throws Exception {
        // 4001 is of type credit and lacks letter, currency, amount and credit type; 4002 of type
        // da lacks forward days; 4003 of type da with 30 days passes without the credit fields.
        load("{\"records\": {\"lc_prearrival\": [{\"id\": 4001, \"billno\": \"PA-1\", \"billstatus\": \"A\", \"arrivaltype\": \"credit\"},"
                + " {\"id\": 4002, \"billno\": \"PA-2\", \"billstatus\": \"A\", \"arrivaltype\": \"da\"},"
                + " {\"id\": 4003, \"billno\": \"PA-3\", \"billstatus\": \"A\", \"arrivaltype\": \"da\", \"forwarddays\": 30}]}}");
        assertMessages(run("lc_prearrival", "submit", 4001), "请填写\"信用证\"。", "请填写\"币种\"。", "请填写\"金额\"。", "请填写\"授信品种\"。");
        assertRefused(run("lc_prearrival", "submit", 4002), "请填写\"远期天数\"。");
        assertDone(run("lc_prearrival", "submit", 4003));
    }
}
