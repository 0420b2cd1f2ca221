/*
 * Business types of a letter-of-credit application, each with a stored code, a built-in display
 * name and a resource key used for localisation.
 */
package kd.tmc.lc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 信用证业务申请类型（lc_bizapply.biztype）
 */
public enum LetterBizTypeEnum {
    OPEN_CARD("open", "开证", "LetterBizTypeEnum_0"),
    EDIT_CARD("edit", "改证", "LetterBizTypeEnum_1"),
    REPEAL_CARD("repeal", "撤证", "LetterBizTypeEnum_2"),
    CLOSE_CARD("close", "闭卷", "LetterBizTypeEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    LetterBizTypeEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    /**
     * Resolves the display text through the resource key on every call instead of caching it.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "tmc-lc-common");
    }
}
