// Stand-in for the treasury framework's enable/disable switch values.
package kd.tmc.fbp.common.enums;

public enum BaseEnableEnum {
    DISABLE("0");

    private final String value;

    BaseEnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
