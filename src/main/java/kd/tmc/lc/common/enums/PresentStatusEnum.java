/*
 * Status codes of a presentation document, stored in its arrival status field: register, confirm
 * and receipt.
 */
package kd.tmc.lc.common.enums;

/**
 * 交单状态（lc_present.arrivalstatus）
 */
public enum PresentStatusEnum {
    PRESENT_REGISTER("register"),
    PRESENT_CONFIRM("confirm"),
    PRESENT_RECIECT("receipt");

    private final String value;

    PresentStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
