/*
 * Values of the arrival way and operation type fields. The is-methods compare from the constant
 * side, so null or unknown strings return false.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单方式/操作类型（arrivalway、opetype）：承兑、付款、拒付
 */
public enum ArrivalWayEnum {
    ACCEPT("accept"),
    PAYMENT("payment"),
    PROTEST("protest");

    private final String value;

    ArrivalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAccept(String value) {
        return ACCEPT.value.equals(value);
    }

    public static boolean isPayment(String value) {
        return PAYMENT.value.equals(value);
    }

    public static boolean isProtest(String value) {
        return PROTEST.value.equals(value);
    }
}
