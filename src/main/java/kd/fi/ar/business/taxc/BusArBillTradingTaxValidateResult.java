/*
 * The outcome of the check an estimated receivable bill passes before its tax is calculated; it
 * holds what the finance bill's outcome holds.
 */
package kd.fi.ar.business.taxc;

public class BusArBillTradingTaxValidateResult extends FinArTradingTaxValidateResult {

    public BusArBillTradingTaxValidateResult(boolean pass, String message) {
        super(pass, message);
    }
}
