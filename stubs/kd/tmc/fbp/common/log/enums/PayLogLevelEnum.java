// Stand-in for the treasury framework's trace log levels.
package kd.tmc.fbp.common.log.enums;

public enum PayLogLevelEnum {
    INFO("info");

    private final String value;

    PayLogLevelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
