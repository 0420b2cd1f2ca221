// Stand-in for the treasury framework's trace log steps.
package kd.tmc.fbp.common.log.enums;

public enum PayTraceLogStepEmum {
    PAY("pay");

    private final String value;

    PayTraceLogStepEmum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
