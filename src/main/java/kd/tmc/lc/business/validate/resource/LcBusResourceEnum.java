/*
 * Holds the localized message templates used by the letter-of-credit business validators and
 * helpers. Each constant wraps a LangBridge built from default Chinese text and a resource ID,
 * with the resource project fixed inside LangBridge. Callers use loadKDString for the text in the
 * current language, or the varargs overload to fill %s or positional %1$s and %2$s placeholders.
 */
package kd.tmc.lc.business.validate.resource;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 信用证业务枚举资源
 *
 *
 * */
public enum LcBusResourceEnum {

    // 信用证关闭时-校验
    /** LetterCreditAutoCloseValidator_1=开证人[%s]启用进口信用证闭卷业务申请，请通过发起申请进行闭卷。 // tmc-lc-business */
    LetterCreditAutoCloseValidator_1(new LangBridge("开证人[%s]启用进口信用证闭卷业务申请，请通过发起申请进行闭卷。", "LetterCreditAutoCloseValidator_1")),
    /** LetterCreditCloseValidator_0=只有单据状态为已审核且信用证状态为已登记，才可发起闭卷。 // tmc-lc-business */
    LetterCreditCloseValidator_0(new LangBridge("只有单据状态为已审核且信用证状态为已登记，才可发起闭卷。", "LetterCreditCloseValidator_0")),
    /** LetterCreditCloseValidator_1=只有开证处理关联的到单全部已付款（即不存在已经承兑/付款，却在途未付清的到单），才可发起闭卷。 // tmc-lc-business */
    LetterCreditCloseValidator_1(new LangBridge("只有开证处理关联的到单全部已付款（即不存在已经承兑/付款，却在途未付清的到单），才可发起闭卷。", "LetterCreditCloseValidator_1")),
    /** LetterCreditCloseValidator_2=只有收证处理关联的交单全部已收款（即不存在在途未收清的交单），才可发起闭卷。 // tmc-lc-business */
    LetterCreditCloseValidator_2(new LangBridge("只有收证处理关联的交单全部已收款（即不存在在途未收清的交单），才可发起闭卷。", "LetterCreditCloseValidator_2")),

    // 开证申请-PUSH
    /** LetterCreditApplyPushLetValidator_0=业务类型为开证的业务申请，才能生成开证处理单。 // tmc-lc-business */
    LetterCreditApplyPushLetValidator_0(new LangBridge("业务类型为开证的业务申请，才能生成开证处理单。", "LetterCreditApplyPushLetValidator_0")),
    /** LetterCreditApplyPushLetValidator_1=开证申请已生成开证处理，请勿重复操作。 // tmc-lc-business */
    LetterCreditApplyPushLetValidator_1(new LangBridge("开证申请已生成开证处理，请勿重复操作。", "LetterCreditApplyPushLetValidator_1")),
    /** LetterCreditApplyPushLetValidator_2=单据状态为已审核，才能生成开证处理单。 // tmc-lc-business */
    LetterCreditApplyPushLetValidator_2(new LangBridge("单据状态为已审核，才能生成开证处理单。", "LetterCreditApplyPushLetValidator_2")),

    // 交单-确认收款
    /** PresentBillRecValidator_5=初始化生成的交单单据，不允许确认收款。 // tmc-lc-business */
    PresentBillRecValidator_5(new LangBridge("初始化生成的交单单据，不允许确认收款。", "PresentBillRecValidator_5")),

    // 到单融资-确认
    /** PresentBillFinancValidator_7=保证金抵扣和到单融资、付款确认操作互斥，不允许进行该操作。 // tmc-lc-business */
    PresentBillFinancValidator_7(new LangBridge("保证金抵扣和到单融资、付款确认操作互斥，不允许进行该操作。", "PresentBillFinancValidator_7")),

    // 到单-保存
    /** ArrivalBillSaveValidator_0=不能超过到单金额[%s] // tmc-lc-business */
    ArrivalBillSaveValidator_0(new LangBridge("不能超过到单金额[%s]", "ArrivalBillSaveValidator_0")),

    // 进口付款确认-校验
    /** PayConfigConfirmValidator_3=到单处理已关联生成付款处理单，不允许进行付款确认。 // tmc-lc-business */
    PayConfigConfirmValidator_3(new LangBridge("到单处理已关联生成付款处理单，不允许进行付款确认。", "PayConfigConfirmValidator_3")),

    // 开证处理单 tip：开证处理反写付款处理单异常：%s
    /** LetterCreditOpenHelper_0=开证处理反写付款处理单异常：%s // tmc-lc-business */
    LetterCreditOpenHelper_0(new LangBridge("开证处理反写付款处理单异常：%s", "LetterCreditOpenHelper_0")),

    // 信用证开立-校验
    /** LetterCreditOpenValidator_0=信用证开立只能生成一张开证处理单。 // tmc-lc-business */
    LetterCreditOpenValidator_0(new LangBridge("信用证开立只能生成一张开证处理单。", "LetterCreditOpenValidator_0")),
    /** LetterCreditOpenValidator_1=开证处理单的币种和付款处理单的币种不一致，请检查。 // tmc-lc-business */
    LetterCreditOpenValidator_1(new LangBridge("开证处理单的币种和付款处理单的币种不一致，请检查。", "LetterCreditOpenValidator_1")),
    /** LetterCreditOpenValidator_2=开证处理单的金额[%1$s]和付款处理单的金额[%2$s]不相等，请检查。 // tmc-lc-business */
    LetterCreditOpenValidator_2(new LangBridge("开证处理单的金额[%1$s]和付款处理单的金额[%2$s]不相等，请检查。", "LetterCreditOpenValidator_2")),
    /** LetterCreditOpenValidator_3=付款处理单已存在开立的的开证处理单[%s]。 // tmc-lc-business */
    LetterCreditOpenValidator_3(new LangBridge("付款处理单已存在开立的的开证处理单[%s]。", "LetterCreditOpenValidator_3")),

    // 信用证变更-校验
    /** LetterCreditChangeSaveValidator_9=实际占用授信金额不能大于溢短装金额浮动上限。 // tmc-lc-business */
    LetterCreditChangeSaveValidator_9(new LangBridge("实际占用授信金额不能大于溢短装金额浮动上限。", "LetterCreditChangeSaveValidator_9")),

    /** PresentBillRecValidator_0=参数选择为“交单关联收款单”，不能基于交单直接做收款确认。 // tmc-lc-business */
    PresentBillRecValidator_0(new LangBridge("参数选择为“交单关联收款单”，不能基于交单直接做收款确认。", "PresentBillRecValidator_0")),
    /** PresentBillRecValidator_1=已审核/已确认的交单，才能做收款确认。 // tmc-lc-business */
    PresentBillRecValidator_1(new LangBridge("已审核/已确认的交单，才能做收款确认。", "PresentBillRecValidator_1")),
    /** PresentBillRecValidator_2=对方非拒付的交单，才能做收款确认。 // tmc-lc-business */
    PresentBillRecValidator_2(new LangBridge("对方非拒付的交单，才能做收款确认。", "PresentBillRecValidator_2")),
    /** PresentBillRecValidator_3=未锁定金额大于0的交单，才能做收款确认。 // tmc-lc-business */
    PresentBillRecValidator_3(new LangBridge("未锁定金额大于0的交单，才能做收款确认。", "PresentBillRecValidator_3")),
    /** PresentBillRecValidator_4=已经关联了福费廷的交单，不允许再做收款确认。 // tmc-lc-business */
    PresentBillRecValidator_4(new LangBridge("已经关联了福费廷的交单，不允许再做收款确认。", "PresentBillRecValidator_4")),
    /** PresentBillRecValidator_6=交单处理已关联生成收款处理单[%s]，不允许再做收款确认。 // tmc-lc-business */
    PresentBillRecValidator_6(new LangBridge("交单处理已关联生成收款处理单[%s]，不允许再做收款确认。", "PresentBillRecValidator_6"));

    /**
     * One bridge per constant, set once by the constructor and never reassigned.
     */
    private LangBridge bridge;

    /**
     * Enum constructors are implicitly private, so only the constants above create instances.
     */
    LcBusResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    public String loadKDString() {
        // Returns the template unformatted, so a message with %s keeps the literal placeholder;
        // use the varargs overload for those.
        return this.bridge.loadKDString();
    }

    public String loadKDString(Object... args) {
        // ArrivalBillSaveValidator_0.loadKDString("100.00") fills its single %s, so the text ends
        // in [100.00]. LetterCreditOpenValidator_2 takes two arguments by position, %1$s then
        // %2$s. String.format ignores extra arguments but throws MissingFormatArgumentException
        // when too few are given for the placeholders.
        return String.format(this.bridge.loadKDString(), args);
    }

    /**
     * Fixes the resource project for every message, so the constants supply only their default
     * text and ID; being private, it is used only here.
     */
    private static class LangBridge extends MultiLangEnumBridge {

        /**
         * Resource project name shared by all messages here; it matches the project the receipt
         * validators pass in their direct ResManager calls.
         */
        private static final String TMC_LC_BUSPLUGIN = "tmc-lc-business";

        public LangBridge(String description, String resourceID) {
            // Passes the description as default text, the resource ID as key and the fixed project
            // to MultiLangEnumBridge.
            super(description, resourceID, TMC_LC_BUSPLUGIN);
        }
    }
}
