package kd.tmc.lc.lettercredit;

import org.junit.jupiter.api.Test;

import kd.tmc.lc.JobTestBase;

class SmokeTest extends JobTestBase {
    @Test
    void saveSubmitAudit() throws Exception {
        load("""
            {"records": {"lc_lettercredit": [{"id": 1001, "billno": "LC-1", "org": 100, "currency": 1, "bank": 200, "amount": 1000,
              "amountscaleupper": 10, "creditamount": 1000, "creditno": "CN1", "benefiterother": "Acme", "guarantee": "1",
              "tradechannel": "offline", "applydate": "2026-01-01", "bizdate": "2026-01-01", "validdate": "2026-06-01", "billstatus": "A"}]}}
            """);
        assertDone(run("lc_lettercredit", "save", 1001));
        System.out.println(bill("lc_lettercredit", 1001).getBigDecimal("notarramount"));
        assertDone(run("lc_lettercredit", "submit", 1001));
        assertDone(run("lc_lettercredit", "audit", 1001));
    }
}
