/*
 * Row calculator that starts from the row amount after discount (tax not included), as a
 * price-total bill enters it: the discount is taken back out to find the unit price, and the tax
 * is added to the amount.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class PriceTotalCalculator extends AbstractPriceCalculator {

    public PriceTotalCalculator(BigDecimal qty, BigDecimal amount, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(qty, amount, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
    }

    @Override
    public boolean isIncludeTax() {
        return false;
    }

    @Override
    public void calculate() {
        // The entered amount includes the adjust amount, which is taken off before the price is found.
        BigDecimal gross = grossOf(driver.subtract(adjustAmount));
        amount = gross.subtract(discountamount).add(adjustAmount);
        unitprice = perUnit(gross);
        taxunitprice = addTax(unitprice);
        taxFromAmount();
        actualPrices();
    }
}
