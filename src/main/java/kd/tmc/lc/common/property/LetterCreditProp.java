package kd.tmc.lc.common.property;

/**
 * 信用证操作变量与参数键
 */
public class LetterCreditProp {

    /** 操作变量：值为"true"时按历史数据处理（跳过保证金校验） */
    public static final String OP_HISTORY_KEY = "ophistory";

    /** 信用证应用参数：闭卷需走业务申请 */
    public static final String IS_APPLY_CLOSE = "isapplyclose";
}
