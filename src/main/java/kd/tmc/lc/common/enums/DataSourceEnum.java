/*
 * Codes for where data came from; isByBank is true only for the exact string bank and false for
 * null.
 */
package kd.tmc.lc.common.enums;

/**
 * 数据来源：银企获取、手工录入
 */
public enum DataSourceEnum {
    BANK("bank"),
    HAND("hand");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isByBank(String value) {
        return BANK.value.equals(value);
    }
}
