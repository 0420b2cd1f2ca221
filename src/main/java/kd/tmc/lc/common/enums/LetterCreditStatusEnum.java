/*
 * Status codes stored in the letter-credit status field, from register through changing to repeal
 * or close.
 */
package kd.tmc.lc.common.enums;

/**
 * 信用证状态（creditstatus）
 */
public enum LetterCreditStatusEnum {
    DONE_REGISTER("register"),
    CHANGE_ING("changing"),
    DONE_REPEAL("repeal"),
    DONE_CLOSE("close");

    private final String value;

    LetterCreditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
