package kd.tmc.lc.common.property;

/**
 * 信用证历史（改证）相关字段
 */
public class LetterCreditHistoryProp {

    /** 合同分录（entrys）的源分录id */
    public static final String SOURCEENTRYID = "sourceentryid";
}
