/*
 * Row calculator that starts from the tax-included unit price: quantity × price, less the discount,
 * plus the adjust amount, gives the price-tax total, and the tax is split out of it.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TaxUnitPriceCalculator extends AbstractPriceCalculator {

    public TaxUnitPriceCalculator(BigDecimal qty, BigDecimal taxUnitPrice, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(qty, taxUnitPrice, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
    }

    @Override
    public boolean isIncludeTax() {
        return true;
    }

    @Override
    public void calculate() {
        taxunitprice = driver;
        unitprice = removeTax(taxunitprice);
        BigDecimal gross = qty.multiply(taxunitprice).setScale(precision, RoundingMode.HALF_UP);
        discountamount = discountOf(gross);
        pricetaxtotal = gross.subtract(discountamount).add(adjustAmount);
        taxFromTotal();
        actualPrices();
    }
}
