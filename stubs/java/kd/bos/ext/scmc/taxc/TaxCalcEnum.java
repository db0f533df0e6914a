/*
 * Stand-in for the platform's TaxCalcEnum: what a trading-tax calculation works out.
 */
package kd.bos.ext.scmc.taxc;

public enum TaxCalcEnum {

    /** The tax of each row from its tax code, rate and taxable amount. */
    taxamount
}
