/*
 * Maps each payment term to the code sent to the bank: sight becomes 1 and every forward term
 * becomes 2.
 */
package kd.tmc.lc.common.enums;

/**
 * 付款期限（lc_lettercredit.paymenttype）及其银企付款方式代码：即期为1，各类远期为2
 */
public enum PaymentTypeEnum {
    SIGHT("sight", "1"),
    INVOICE_FORWARD("invoiceforward", "2"),
    PREINST_FORWARD("preinstforward", "2"),
    PRESENT_FORWARD("presentforward", "2"),
    SAILING_FORWARD("sailingforward", "2");

    private final String value;
    private final String bankValue;

    PaymentTypeEnum(String value, String bankValue) {
        this.value = value;
        this.bankValue = bankValue;
    }

    public String getValue() {
        return value;
    }

    /**
     * 单据付款期限转银企付款方式，空或未知值返回空串
     */
    public static String turnValToBankVal(String paymentType) {
        // Scans the values in order. For example, presentforward returns 2, while null or an
        // unlisted term finds no match.
        for (PaymentTypeEnum type : values()) {
            if (type.value.equals(paymentType)) {
                return type.bankValue;
            }
        }
        return "";
    }
}
