// Stand-in for the treasury framework's guarantee ways (codes of the comma-separated guarantee field).
package kd.tmc.fbp.common.enums;

public enum GuaranteeWayEnum {
    ENSUAMT("3");

    private final String numberValue;

    GuaranteeWayEnum(String numberValue) {
        this.numberValue = numberValue;
    }

    public String getNumberValue() {
        return numberValue;
    }
}
