/*
 * Row calculator that starts from the net unit price (tax not included): quantity × price, less the
 * discount, plus the adjust amount, gives the amount, and the tax is added to it.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class UnitPriceCalculator extends AbstractPriceCalculator {

    public UnitPriceCalculator(BigDecimal qty, BigDecimal unitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(qty, unitPrice, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
    }

    @Override
    public boolean isIncludeTax() {
        return false;
    }

    @Override
    public void calculate() {
        unitprice = driver;
        taxunitprice = addTax(unitprice);
        BigDecimal gross = qty.multiply(unitprice).setScale(precision, RoundingMode.HALF_UP);
        discountamount = discountOf(gross);
        amount = gross.subtract(discountamount).add(adjustAmount);
        taxFromAmount();
        actualPrices();
    }
}
