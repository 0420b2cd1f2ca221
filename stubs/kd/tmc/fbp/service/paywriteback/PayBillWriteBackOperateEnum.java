// Stand-in for the treasury framework's kinds of pay-bill write-back.
package kd.tmc.fbp.service.paywriteback;

public enum PayBillWriteBackOperateEnum {
    SAVE("save"), SUBMIT("submit"), DELETE("delete"), UNAUDIT("unaudit"), UNAUDITVALIDATE("unauditvalidate");

    private final String value;

    PayBillWriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
