// Stand-in for the treasury framework's outcome of a credit-limit ledger change.
package kd.tmc.fbp.common.model;

public class CreditLimitInfo {
    private final String message;

    public CreditLimitInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
