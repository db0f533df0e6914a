/*
 * The outcome of the check a finance receivable bill passes before its tax is calculated.
 */
package kd.fi.ar.business.taxc;

public class FinArTradingTaxValidateResult {

    private final boolean pass;

    private final String message;

    public FinArTradingTaxValidateResult(boolean pass, String message) {
        this.pass = pass;
        this.message = message;
    }

    public boolean isPass() {
        return pass;
    }

    public String getMessage() {
        return message;
    }
}
