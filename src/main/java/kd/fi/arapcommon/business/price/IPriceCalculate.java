/*
 * A row price calculator: from one driving value of a bill row (a unit price or a row total) it
 * works out the row's prices, discount, amount, tax and price-tax total. PriceLocalCalculator runs
 * one and converts its results to the local currency.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public interface IPriceCalculate {

    /**
     * Works out every result below from the calculator's inputs.
     */
    void calculate();

    /**
     * True when the calculator starts from a tax-included value, so the tax is split out of the
     * price-tax total; false when the tax is added to the amount.
     */
    boolean isIncludeTax();

    BigDecimal getUnitprice();

    BigDecimal getTaxunitprice();

    BigDecimal getDiscountamount();

    BigDecimal getAmount();

    BigDecimal getPricetaxtotal();

    BigDecimal getTax();

    BigDecimal getActunitprice();

    BigDecimal getActtaxunitprice();
}
