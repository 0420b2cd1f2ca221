/*
 * Checks how bank arrival notices become lc_arronlineresult rows and how those rows turn into
 * arrivals. NOTICES adds an enabled direct-link setting for bank type 1003, three stored notice
 * rows and two notices the bank will return. rows() runs the pull for one bank type and waits for
 * its background downloads before reading the pulled rows. Downloaded files go under the temporary
 * directory, in one folder per received number.
 */
package kd.tmc.lc.arrbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bank.Pulls;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Db;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;

/** The queryCreditReceived pull, and downloadfile and register on lc_arronlineresult. */
class ArrOnlineResultTest extends ArrBankBase {
    /**
     * Rows 3001 and 3002 refer to letter CR1, which is registered, while 3003 refers to CR7, which
     * is not; only 3001 and the bank's R9 carry a file list.
     */
    private static final String NOTICES = """
        {"records": {"lc_directconnset": [{"id": 901, "org": 100, "banktype": 1003, "enable": true, "defaultaccount": 300}],
          "lc_arronlineresult": [
           {"id": 3001, "org": 100, "banktype": 1001, "creditno": "CR1", "receivedno": "R9", "remitamount": 410, "amount": 400,
            "duedate": "20250131", "fbankname": "Nego bank", "filelist_tag": "[{\\"fileKey\\":\\"K9\\",\\"fileName\\":\\"inv.pdf\\"}]"},
           {"id": 3002, "org": 100, "banktype": 1001, "creditno": "CR1", "receivedno": "R2", "remitamount": 320, "amount": 320},
           {"id": 3003, "org": 100, "banktype": 1001, "creditno": "CR7", "receivedno": "R7", "remitamount": 10, "amount": 10}]},
         "bank": {"received": [
           {"accNo": "6222000011112222", "receivedNo": "R9", "creditNo": "CR1", "rDate": "20250111", "amount": "400", "remitAmount": "410",
            "currency": "CNY", "dueDate": "20250131", "files": [{"fileKey": "K9", "fileName": "inv.pdf", "content": "invoice"}]},
           {"accNo": "6222000011112222", "receivedNo": "R8", "creditNo": "CR1", "rDate": "20250111", "amount": "80", "currency": "CNY"}]}}
        """;

    @TempDir
    Path files;

    @BeforeEach
    void notices() throws Exception {
        // Points file storage at the per-test temporary directory; the tests expect each file at
        // <dir>/<receivedNo>/<fileName>.
        System.setProperty("lc.files.dir", files.toString());
        load(NOTICES);
    }

    private static List<Map<String, Object>> rows(String bankType) throws InterruptedException {
        Pulls.run("queryCreditReceived", Map.of("org", "100", "bank", bankType, "startdate", "20250111", "enddate", "20250111"));
        // The pull's downloads run on thread pools, so waiting here keeps the file and status
        // checks from racing them.
        ThreadPools.join();
        // Only pulled rows have a business date, so the three rows from NOTICES are left out;
        // pulling bank type 1001 gives R8 and R9 in that order.
        return Db.query("select freceivedno, ffilestatus, ffilelistres_tag, fisregister, flcbillno from t_lc_arronlineresult"
                + " where fbizdate is not null and fbanktypeid = ? order by freceivedno", Long.valueOf(bankType));
    }

    @Test
    void pullStoresTheNoticesAndDownloadsTheirFiles() throws Exception {
        List<Map<String, Object>> rows = rows("1001");
        // R8 and R9 are the bank's two notices; R9 sorts last and is the only one with a file.
        assertEquals(2, rows.size());
        assertEquals("R8", rows.get(0).get("freceivedno"));
        assertEquals("success", rows.get(1).get("ffilestatus"));
        assertEquals("invoice", Files.readString(files.resolve("R9/inv.pdf")));
    }

    @Test
    void pullReplacesEarlierRowsMarksRegisteredNoticesAndDownloadsOnlyForItsBankType() throws Exception {
        // Giving arrival 2005 the number R8 lets the pull link R8 to it, so that row carries bill
        // number AR-5 and is marked registered.
        Db.update("update t_lc_arrival set farrivalno = 'R8' where fid = 2005");
        rows("1001");
        List<Map<String, Object>> rows = rows("1001");
        // Three stored rows plus two pulled ones: the second pull replaced the first pull's rows
        // instead of adding two more.
        assertEquals(5, Db.query("select fid from t_lc_arronlineresult").size());
        assertEquals("AR-5", rows.get(0).get("flcbillno"));
        assertEquals("1", rows.get(0).get("fisregister"));
        // bank type 1003: its own rows, the arrival of a 1001 bank does not match, no download
        rows = rows("1003");
        // Two more rows, stored under 1003, so a pull for one bank type leaves the other type's
        // rows in place.
        assertEquals(7, Db.query("select fid from t_lc_arronlineresult").size());
        assertEquals(" ", rows.get(0).get("flcbillno"));
        assertEquals(" ", rows.get(1).get("ffilestatus"));
    }

    @Test
    void pullKeepsTheEarlierPagesOfASync() throws Exception {
        StringBuilder notices = new StringBuilder();
        // Adds R10 to R28, nineteen notices, so the bank now holds twenty-one for CR1.
        for (int i = 10; i <= 28; i++) {
            notices.append(",{\"accNo\": \"6222000011112222\", \"receivedNo\": \"R%d\", \"creditNo\": \"CR1\", \"rDate\": \"20250111\"}".formatted(i));
        }
        load("{\"bank\": {\"received\": [" + notices.substring(1) + "]}}");
        rows("1003");
        // Requesting page 2 alone after the full pull must not delete rows stored from other
        // pages; all 21 remain.
        Pulls.run("queryCreditReceived", Map.of("org", "100", "bank", "1003", "startdate", "20250111", "enddate", "20250111", "pageNum", "2"));
        assertEquals(21, Db.query("select fid from t_lc_arronlineresult where fbanktypeid = 1003").size());
    }

    @Test
    void downloadFileStoresTheBanksFileList() {
        // 3001's file list names K9, which the bank serves as inv.pdf under R9.
        assertDone(run("lc_arronlineresult", "downloadfile", 3001));
        DynamicObject notice = bill("lc_arronlineresult", 3001);
        assertEquals("success", notice.getString("filestatus"));
        assertTrue(notice.getString("filelistres_tag").contains("\"downLoad\":true"), notice.getString("filelistres_tag"));
        assertTrue(Files.exists(files.resolve("R9/inv.pdf")));
    }

    @Test
    void downloadFileRefusesARunningDownloadAndClearsAFailedOne() {
        // 'doing' marks a download still running, so the operation refuses rather than start a
        // second one.
        Db.update("update t_lc_arronlineresult set ffilestatus = 'doing' where fid = 3001");
        assertRefused(run("lc_arronlineresult", "downloadfile", 3001), "有未完成的文件下载服务, 不允许再次下载文件。");
        // the bank returns no file for a notice without a file list: the status is cleared again
        assertRefused(run("lc_arronlineresult", "downloadfile", 3002), "银企返回文件列表为空");
        // The status set while trying is reset to empty, so the row can be downloaded again later.
        assertEquals("", bill("lc_arronlineresult", 3002).getString("filestatus"));
    }

    @Test
    void registerPushesAnAuditedArrivalWithItsFiles() {
        // Downloading first gives register the file it attaches to the new arrival.
        assertDone(run("lc_arronlineresult", "downloadfile", 3001));
        assertDone(run("lc_arronlineresult", "register", 3001));
        DynamicObject notice = bill("lc_arronlineresult", 3001);
        assertTrue(notice.getBoolean("isregister"));
        List<Map<String, Object>> found = Db.query("select fid from t_lc_arrival where fbillno = ?", notice.getString("lcbillno"));
        long id = ((Number) found.get(0).get("fid")).longValue();
        DynamicObject arrival = bill("lc_arrival", id);
        assertEquals("C", arrival.getString("billstatus"));
        assertEquals("R9", arrival.getString("arrivalno"));
        assertEquals("register", arrival.getString("arrivalstatus"));
        assertEquals("online", arrival.getString("tradechannel"));
        assertEquals("bank", arrival.getString("datasource"));
        // the conversion rule's fields only: not the letter's bank status or contract rows
        assertEquals("", arrival.getString("bebankstatus"));
        assertTrue(arrival.getDynamicObjectCollection("entrys").isEmpty());
        assertEquals(1001L, arrival.getDynamicObject("lettercredit").getLong("id"));
        // remitamount 410 becomes the amount still to pay, and amount 400 the invoice amount.
        assertEquals(0, new BigDecimal("410").compareTo(arrival.getBigDecimal("todoamount")));
        assertEquals(0, new BigDecimal("400").compareTo(arrival.getBigDecimal("invoiceamt")));
        assertEquals(1, TmcAttachmentHelper.getAttachments("lc_arrival", new Long[]{id}).get(String.valueOf(id)).size());
    }

    @Test
    void registerMakesOneArrivalForNoticesOfTheSameNumber() {
        // Both notices now carry R9, so register must merge them into one arrival.
        Db.update("update t_lc_arronlineresult set freceivedno = 'R9' where fid = 3002");
        assertDone(run("lc_arronlineresult", "register", 3001, 3002));
        assertEquals(1, Db.query("select fid from t_lc_arrival where farrivalno = 'R9'").size());
        assertEquals(bill("lc_arronlineresult", 3001).getString("lcbillno"), bill("lc_arronlineresult", 3002).getString("lcbillno"));
        assertTrue(bill("lc_arronlineresult", 3002).getBoolean("isregister"));
    }

    @Test
    void registerUpdatesAnExistingArrivalAndMovesASavedOneOn() {
        // Status A is a saved bill; register moves it on to C instead of creating another arrival.
        Db.update("update t_lc_arrival set fbillstatus = 'A' where fid = 2002");
        assertDone(run("lc_arronlineresult", "register", 3002));
        DynamicObject arrival = bill("lc_arrival", 2002);
        assertEquals("C", arrival.getString("billstatus"));
        // Notice 3002's amount of 320 replaces the arrival amount.
        assertEquals(0, new BigDecimal("320").compareTo(arrival.getBigDecimal("arrivalamount")));
        assertEquals("AR-2", bill("lc_arronlineresult", 3002).getString("lcbillno"));
        // Still only the five arrivals loaded before the test.
        assertEquals(5, Db.query("select fid from t_lc_arrival").size());
    }

    @Test
    void registerRefusesAnUnregisteredLetterOrFilesStillDownloading() {
        assertRefused(run("lc_arronlineresult", "register", 3003), "此到单对应的信用证还未登记，请先登记信用证。");
        Db.update("update t_lc_arronlineresult set ffilestatus = 'doing' where fid = 3001");
        assertRefused(run("lc_arronlineresult", "register", 3001), "文件正在下载中，请稍后再试。");
        // Neither refusal created an arrival.
        assertEquals(5, Db.query("select fid from t_lc_arrival").size());
    }
}
