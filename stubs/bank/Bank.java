// Stand-in for the bank behind the bank link: keeps its own books and answers the link's requests from them.
package bank;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Db;

/*
 * Seed (the "bank" key of the start's data file; every value is text):
 * {
 *   "accounts": ["6222000011112222", ...],         accounts held at this bank; requests from any other account are refused
 *   "credits":  [{"accNo": "...", "creditNo": "...", "openDate": "yyyyMMdd", ...}],
 *               credits opened earlier for the account; other keys are credit-query answer fields
 *               (currency, amount, contractNo, creditStatus, issuingBankBIC, counterName, ...)
 *   "received": [{"accNo": "...", "receivedNo": "...", "creditNo": "...", "rDate": "yyyyMMdd", "amount": "...", ...,
 *                 "files": [{"fileKey": "K1", "fileName": "invoice.pdf", "content": "text of the file"}]}]
 *               arrival notices received under the account's credits; other keys are received-query answer fields
 * }
 * Seeding again keeps what the books already hold (same account, credit number, received number or file key).
 *
 * Answers: {"code": "0", "body": {...}}, or {"code": "E1", "message": "..."} for a request the bank cannot serve
 * (unknown account, batch, notice or request kind).
 * - openCredit books the instruction (its batchSeqID) as "processing" with a new credit numbered LC + 6 digits
 *   (LC000001, LC000002, ... in opening order).
 * - aceptCredit / paymentCredit / refuseCredit move the notice (receivedNo) at once: received -> accepted,
 *   received or accepted -> paid, received -> refused, and book the instruction as "processing"; when the notice's
 *   state does not allow the move, the instruction is booked as "fail".
 * - A batch sent again is answered with its booked instruction. Commit answers and openCreditQuery answers:
 *   {"batchSeqId": "...", "details": [{"detailSeqId", "creditNo", "receivedNo", "status", "message"}]}, status being
 *   the link's code of the instruction's state: processing "BP", success "TS", fail "TF".
 * - openCreditQuery reports the instruction of batchSeqId; a "processing" instruction is done when queried, so it is
 *   reported "success" (its credit is then "open").
 * - queryCredit lists the account's open credits, queryCreditReceived its notices (acptStatus = the notice's state,
 *   fileList = its file keys), dated inside startDate..endDate and of creditNo when given, 20 a page (keepFlag "1"
 *   while more pages follow).
 * - downloadBankFile writes each requested file to <lc.files.dir, default target/files>/<receivedNo>/ and lists it
 *   with downLoad true; a file key it does not hold is listed with downLoad false.
 */
public final class Bank {

    public static final String OK = "0";
    private static final int PAGE_SIZE = 20;
    private static final String PROCESSING = "processing";
    // instruction states as the bank link codes them: bank processing, trade success, trade failed
    private static final Map<Object, String> LINK_STATUS = Map.of(PROCESSING, "BP", "success", "TS", "fail", "TF");

    private Bank() {
    }

    public static String answer(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        JSONObject header = request.getJSONObject("header");
        JSONObject body = request.getJSONObject("body");
        String kind = "openCredit".equals(header.getString("bizType")) ? header.getString("subBizType") : header.getString("bizType");
        JSONObject answer = new JSONObject();
        // The bank's books are tables in the program's own database, written in a new transaction
        // for each request so that a refusal rolls back only what that request booked. A real bank
        // keeps its books in its own system, reached over the bank link.
        try (TXHandle h = TX.requiresNew()) {
            try {
                ensureBooks();
                String accNo = header.getString("accNo");
                if (Db.query("select faccno from t_bank_account where faccno = ?", accNo).isEmpty()) {
                    throw new Refusal("unknown account " + accNo);
                }
                answer.put("body", serve(kind, accNo, body));
                answer.put("code", OK);
            } catch (Refusal r) {
                h.markRollback();
                answer.put("code", "E1");
                answer.put("message", r.getMessage());
            } catch (RuntimeException e) {
                h.markRollback();
                throw e;
            }
        }
        return answer.toJSONString();
    }

    private static JSONObject serve(String kind, String accNo, JSONObject body) {
        switch (kind) {
            case "openCredit":
                return openCredit(accNo, body);
            case "aceptCredit":
                return commitArrival(accNo, body, kind, "accepted", "received");
            case "paymentCredit":
                return commitArrival(accNo, body, kind, "paid", "received", "accepted");
            case "refuseCredit":
                return commitArrival(accNo, body, kind, "refused", "received");
            case "openCreditQuery":
                return openCreditQuery(accNo, body.getString("batchSeqId"));
            case "queryCredit":
                return queryCredit(accNo, body);
            case "queryCreditReceived":
                return queryCreditReceived(accNo, body);
            case "downloadBankFile":
                return downloadFiles(accNo, body.getJSONArray("fileList"));
            default:
                throw new Refusal("unknown request " + kind);
        }
    }

    private static JSONObject openCredit(String accNo, JSONObject body) {
        String batch = body.getString("batchSeqID");
        if (instruction(accNo, batch) == null) {
            JSONObject detail = body.getJSONArray("details").getJSONObject(0);
            long opened = ((Number) Db.query("select count(*) n from t_bank_credit where fbatchseqid is not null").get(0).get("n")).longValue();
            String creditNo = String.format("LC%06d", opened + 1);
            Db.update("insert into t_bank_credit (fcreditno, faccno, fbatchseqid, fopendate, fstatus, fdata) values (?, ?, ?, ?, ?, ?)",
                    creditNo, accNo, batch, detail.getString("openDate"), PROCESSING, detail.toJSONString());
            book(batch, "openCredit", accNo, detail.getString("detailSeqID"), creditNo, null, PROCESSING, "credit " + creditNo + " in process");
        }
        return instructionAnswer(instruction(accNo, batch));
    }

    private static JSONObject commitArrival(String accNo, JSONObject body, String kind, String to, String... from) {
        String batch = body.getString("batchSeqID");
        if (instruction(accNo, batch) == null) {
            JSONObject detail = body.getJSONArray("details").getJSONObject(0);
            String receivedNo = detail.getString("receivedNo");
            List<Map<String, Object>> notice = Db.query("select fcreditno, fstate from t_bank_received where freceivedno = ? and faccno = ?",
                    receivedNo, accNo);
            if (notice.isEmpty()) {
                throw new Refusal("unknown arrival notice " + receivedNo);
            }
            String state = (String) notice.get(0).get("fstate");
            String creditNo = (String) notice.get(0).get("fcreditno");
            String detailSeqId = detail.getString("detailSeqID");
            if (Arrays.asList(from).contains(state)) {
                Db.update("update t_bank_received set fstate = ? where freceivedno = ?", to, receivedNo);
                book(batch, kind, accNo, detailSeqId, creditNo, receivedNo, PROCESSING, "notice " + receivedNo + " " + to + " in process");
            } else {
                book(batch, kind, accNo, detailSeqId, creditNo, receivedNo, "fail", "notice " + receivedNo + " is already " + state);
            }
        }
        return instructionAnswer(instruction(accNo, batch));
    }

    private static JSONObject openCreditQuery(String accNo, String batch) {
        Map<String, Object> booked = instruction(accNo, batch);
        if (booked == null) {
            throw new Refusal("unknown batch " + batch);
        }
        if (PROCESSING.equals(booked.get("fstatus"))) {
            Db.update("update t_bank_instruction set fstatus = ?, fmessage = ? where fbatchseqid = ?", "success",
                    booked.get("fkind") + " done", batch);
            if ("openCredit".equals(booked.get("fkind"))) {
                Db.update("update t_bank_credit set fstatus = ? where fcreditno = ?", "open", booked.get("fcreditno"));
            }
            booked = instruction(accNo, batch);
        }
        return instructionAnswer(booked);
    }

    private static JSONObject queryCredit(String accNo, JSONObject body) {
        List<Object> params = new ArrayList<>(Arrays.asList(accNo, "open", from(body), to(body)));
        String sql = "select fcreditno, fstatus, fdata from t_bank_credit where faccno = ? and fstatus = ? and fopendate >= ? and fopendate <= ?";
        if (body.getString("creditNo") != null) {
            sql += " and fcreditno = ?";
            params.add(body.getString("creditNo"));
        }
        List<JSONObject> credits = new ArrayList<>();
        for (Map<String, Object> row : Db.query(sql + " order by fopendate, fcreditno", params.toArray())) {
            JSONObject credit = JSON.parseObject((String) row.get("fdata"));
            credit.put("creditNo", row.get("fcreditno"));
            credit.putIfAbsent("creditStatus", row.get("fstatus"));
            credit.putIfAbsent("issuingBankBIC", credit.getString("draweeCnapsCode"));
            credits.add(credit);
        }
        return page(body, "credits", credits);
    }

    private static JSONObject queryCreditReceived(String accNo, JSONObject body) {
        List<Object> params = new ArrayList<>(Arrays.asList(accNo, from(body), to(body)));
        String sql = "select freceivedno, fcreditno, frdate, fstate, fdata from t_bank_received where faccno = ? and frdate >= ? and frdate <= ?";
        if (body.getString("creditNo") != null) {
            sql += " and fcreditno = ?";
            params.add(body.getString("creditNo"));
        }
        List<JSONObject> notices = new ArrayList<>();
        for (Map<String, Object> row : Db.query(sql + " order by frdate, freceivedno", params.toArray())) {
            JSONObject notice = JSON.parseObject((String) row.get("fdata"));
            notice.put("receivedNo", row.get("freceivedno"));
            notice.put("creditNo", row.get("fcreditno"));
            notice.put("rDate", row.get("frdate"));
            notice.put("acptStatus", row.get("fstate"));
            JSONArray files = new JSONArray();
            for (Map<String, Object> file : Db.query("select ffilekey, ffilename from t_bank_file where freceivedno = ? order by ffilekey",
                    row.get("freceivedno"))) {
                files.add(new JSONObject().fluentPut("fileKey", file.get("ffilekey")).fluentPut("fileName", file.get("ffilename")));
            }
            if (!files.isEmpty()) {
                notice.put("fileList", files);
            }
            notices.add(notice);
        }
        return page(body, "receivedCredits", notices);
    }

    private static JSONObject downloadFiles(String accNo, JSONArray wanted) {
        JSONArray fileList = new JSONArray();
        Path dir = Paths.get(System.getProperty("lc.files.dir", "target/files"));
        for (int i = 0; wanted != null && i < wanted.size(); i++) {
            JSONObject want = wanted.getJSONObject(i);
            List<Map<String, Object>> rows = Db.query("select f.freceivedno, f.ffilename, f.fcontent from t_bank_file f"
                    + " join t_bank_received r on r.freceivedno = f.freceivedno where f.ffilekey = ? and r.faccno = ?", want.getString("fileKey"), accNo);
            JSONObject got = new JSONObject().fluentPut("fileName", want.getString("fileName")).fluentPut("downLoad", false);
            if (!rows.isEmpty()) {
                Map<String, Object> row = rows.get(0);
                Path folder = dir.resolve((String) row.get("freceivedno"));
                byte[] content = ((String) row.get("fcontent")).getBytes(StandardCharsets.UTF_8);
                try {
                    Files.createDirectories(folder);
                    Files.write(folder.resolve((String) row.get("ffilename")), content);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                got.fluentPut("filePath", folder.toString().replace('\\', '/') + "/").fluentPut("fileName", row.get("ffilename"))
                        .fluentPut("fileSize", (long) content.length).fluentPut("downLoad", true);
            }
            fileList.add(got);
        }
        return new JSONObject().fluentPut("fileList", fileList);
    }

    public static void seed(JSONObject bankSection) {
        ensureBooks();
        for (Object accNo : list(bankSection, "accounts")) {
            if (Db.query("select faccno from t_bank_account where faccno = ?", accNo).isEmpty()) {
                Db.update("insert into t_bank_account (faccno) values (?)", accNo);
            }
        }
        for (Object item : list(bankSection, "credits")) {
            JSONObject credit = JSON.parseObject(JSON.toJSONString(item));
            String accNo = (String) credit.remove("accNo");
            String creditNo = credit.getString("creditNo");
            if (Db.query("select fcreditno from t_bank_credit where fcreditno = ?", creditNo).isEmpty()) {
                Db.update("insert into t_bank_credit (fcreditno, faccno, fopendate, fstatus, fdata) values (?, ?, ?, ?, ?)",
                        creditNo, accNo, credit.getString("openDate"), "open", credit.toJSONString());
            }
        }
        for (Object item : list(bankSection, "received")) {
            JSONObject notice = JSON.parseObject(JSON.toJSONString(item));
            String accNo = (String) notice.remove("accNo");
            JSONArray files = (JSONArray) notice.remove("files");
            String receivedNo = notice.getString("receivedNo");
            if (Db.query("select freceivedno from t_bank_received where freceivedno = ?", receivedNo).isEmpty()) {
                Db.update("insert into t_bank_received (freceivedno, faccno, fcreditno, frdate, fstate, fdata) values (?, ?, ?, ?, ?, ?)",
                        receivedNo, accNo, notice.getString("creditNo"), notice.getString("rDate"), "received", notice.toJSONString());
            }
            for (int i = 0; files != null && i < files.size(); i++) {
                JSONObject file = files.getJSONObject(i);
                if (Db.query("select ffilekey from t_bank_file where ffilekey = ?", file.getString("fileKey")).isEmpty()) {
                    Db.update("insert into t_bank_file (ffilekey, freceivedno, ffilename, fcontent) values (?, ?, ?, ?)",
                            file.getString("fileKey"), receivedNo, file.getString("fileName"), file.getString("content"));
                }
            }
        }
    }

    private static void ensureBooks() {
        Db.ensure("create table if not exists t_bank_account (faccno varchar(64) primary key)");
        Db.ensure("create table if not exists t_bank_credit (fcreditno varchar(64) primary key, faccno varchar(64), fbatchseqid varchar(64),"
                + " fopendate varchar(8), fstatus varchar(20), fdata varchar(1000000))");
        Db.ensure("create table if not exists t_bank_received (freceivedno varchar(64) primary key, faccno varchar(64), fcreditno varchar(64),"
                + " frdate varchar(8), fstate varchar(20), fdata varchar(1000000))");
        Db.ensure("create table if not exists t_bank_file (ffilekey varchar(100) primary key, freceivedno varchar(64), ffilename varchar(255),"
                + " fcontent varchar(1000000))");
        Db.ensure("create table if not exists t_bank_instruction (fbatchseqid varchar(64) primary key, fkind varchar(30), faccno varchar(64),"
                + " fdetailseqid varchar(64), fcreditno varchar(64), freceivedno varchar(64), fstatus varchar(20), fmessage varchar(500))");
    }

    private static void book(String batch, String kind, String accNo, String detailSeqId, String creditNo, String receivedNo,
                             String status, String message) {
        Db.update("insert into t_bank_instruction (fbatchseqid, fkind, faccno, fdetailseqid, fcreditno, freceivedno, fstatus, fmessage)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)", batch, kind, accNo, detailSeqId, creditNo, receivedNo, status, message);
    }

    private static Map<String, Object> instruction(String accNo, String batch) {
        List<Map<String, Object>> rows = Db.query("select * from t_bank_instruction where fbatchseqid = ? and faccno = ?", batch, accNo);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static JSONObject instructionAnswer(Map<String, Object> booked) {
        JSONObject detail = new JSONObject().fluentPut("detailSeqId", booked.get("fdetailseqid"))
                .fluentPut("creditNo", booked.get("fcreditno")).fluentPut("receivedNo", booked.get("freceivedno"))
                .fluentPut("status", LINK_STATUS.get(booked.get("fstatus"))).fluentPut("message", booked.get("fmessage"));
        return new JSONObject().fluentPut("batchSeqId", booked.get("fbatchseqid")).fluentPut("details", new JSONArray(new ArrayList<Object>(Arrays.asList(detail))));
    }

    private static JSONObject page(JSONObject body, String key, List<JSONObject> rows) {
        String pageNum = body.getString("pageNum") == null ? "1" : body.getString("pageNum");
        int start = Math.min(rows.size(), (Integer.parseInt(pageNum) - 1) * PAGE_SIZE);
        int end = Math.min(rows.size(), start + PAGE_SIZE);
        return new JSONObject().fluentPut(key, new JSONArray(new ArrayList<Object>(rows.subList(start, end))))
                .fluentPut("keepFlag", end < rows.size() ? "1" : "0").fluentPut("pageNum", pageNum);
    }

    private static String from(JSONObject body) {
        return body.getString("startDate") == null ? "" : body.getString("startDate");
    }

    private static String to(JSONObject body) {
        return body.getString("endDate") == null ? "99999999" : body.getString("endDate");
    }

    private static List<Object> list(JSONObject section, String key) {
        JSONArray array = section.getJSONArray(key);
        return array == null ? new ArrayList<>() : array;
    }

    private static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }
}
