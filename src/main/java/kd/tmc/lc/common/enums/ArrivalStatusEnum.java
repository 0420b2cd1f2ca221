/*
 * Values of the arrival status field, with checks against a given string.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单状态（lc_arrival.arrivalstatus）
 */
public enum ArrivalStatusEnum {
    ARRIVAL_REGISTER("register"),
    ARRIVAL_CONFIRM("confirm"),
    ARRIVAL_PAY("pay");

    private final String value;

    ArrivalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The comparison starts from the constant, so a null argument returns false instead of
     * throwing.
     */
    public static boolean isArrivalRegister(String value) {
        return ARRIVAL_REGISTER.value.equals(value);
    }

    public static boolean isArrivalConfirm(String value) {
        return ARRIVAL_CONFIRM.value.equals(value);
    }

    public static boolean isArrivalPay(String value) {
        return ARRIVAL_PAY.value.equals(value);
    }
}
