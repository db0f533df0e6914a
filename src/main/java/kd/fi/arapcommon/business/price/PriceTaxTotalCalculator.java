/*
 * Row calculator that starts from the row price-tax total after discount, as a price-total bill
 * with tax included enters it: the discount is taken back out to find the tax-included unit
 * price, and the tax is split out of the total.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class PriceTaxTotalCalculator extends AbstractPriceCalculator {

    public PriceTaxTotalCalculator(BigDecimal qty, BigDecimal priceTaxTotal, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        super(qty, priceTaxTotal, taxRate, discountMode, discountRate, precision, adjustAmount, discountAmt);
    }

    @Override
    public boolean isIncludeTax() {
        return true;
    }

    @Override
    public void calculate() {
        // The entered total includes the adjust amount, which is taken off before the price is found.
        BigDecimal gross = grossOf(driver.subtract(adjustAmount));
        pricetaxtotal = gross.subtract(discountamount).add(adjustAmount);
        taxunitprice = perUnit(gross);
        unitprice = removeTax(taxunitprice);
        taxFromTotal();
        actualPrices();
    }
}
