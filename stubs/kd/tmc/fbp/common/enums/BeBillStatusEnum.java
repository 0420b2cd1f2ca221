// Stand-in for the treasury framework's bank-link submit statuses.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    OS("OS"), BP("BP"), NC("NC"), TS("TS"), TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isTS(String value) {
        return TS.value.equals(value);
    }

    public static boolean isTF(String value) {
        return TF.value.equals(value);
    }

    public static boolean isNC(String value) {
        return NC.value.equals(value);
    }
}
