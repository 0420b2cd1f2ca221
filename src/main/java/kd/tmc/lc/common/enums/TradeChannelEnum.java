/*
 * Trade channel codes; isOnline compares from the constant, so null returns false instead of
 * throwing.
 */
package kd.tmc.lc.common.enums;

/**
 * 交易渠道：线上（银企直联）、线下
 */
public enum TradeChannelEnum {
    ONLINE("online"),
    OFFLINE("offline");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isOnline(String value) {
        return ONLINE.value.equals(value);
    }
}
