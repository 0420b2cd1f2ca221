/*
 * Values of the arrival type field: credit for arrivals under a letter of credit, and da for
 * documents against acceptance.
 */
package kd.tmc.lc.common.enums;

/**
 * 到单类型（arrivaltype）：信用证项下、承兑交单
 */
public enum ArrivalTypeEnum {
    CREDIT("credit"),
    DA("da");

    private final String value;

    ArrivalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
