// Stand-in for the treasury framework's builder of trace records about bank-link bills: one text line per bill.
package kd.tmc.fbp.common.log.builder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PayTraceLogBankBillBuilder {
    private final List<DynamicObject> bills;
    private final String level;
    private final String step;
    private final String title;
    private final String content;
    private final Exception e;

    public PayTraceLogBankBillBuilder(List<DynamicObject> bills, String level, String step, String title, String content, Exception e) {
        this.bills = bills;
        this.level = level;
        this.step = step;
        this.title = title;
        this.content = content;
        this.e = e;
    }

    public List<String> build() {
        List<String> logs = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            logs.add(String.format("[%s][%s] %s %s(%s): %s - %s%s", level, step, bill.getDataEntityType().getName(),
                    bill.getString("billno"), bill.getPkValue(), title, content, e == null ? "" : " - " + e));
        }
        return logs;
    }
}
