/*
 * Base of the four row price calculators. It holds the row inputs (quantity, the driving value,
 * tax rate and discount in percent, amount precision, adjust amount, discount amount), the
 * results, and the discount, tax and actual-price rules they share.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class AbstractPriceCalculator implements IPriceCalculate {

    /**
     * No unit-price precision is passed, so unit prices that come from a division keep 10
     * decimals; quantity times such a price then rounds back to the row amount.
     */
    protected static final int PRICE_SCALE = 10;

    protected static final BigDecimal HUNDRED = new BigDecimal(100);

    protected final BigDecimal qty;
    protected final BigDecimal driver;
    // The tax rate as a fraction: the row stores 13 for 13 %, which becomes 0.13 here.
    protected final BigDecimal taxRate;
    protected final String discountMode;
    protected final BigDecimal discountRate;
    protected final int precision;
    protected final BigDecimal adjustAmount;
    protected final BigDecimal discountAmt;

    protected BigDecimal unitprice;
    protected BigDecimal taxunitprice;
    protected BigDecimal discountamount;
    protected BigDecimal amount;
    protected BigDecimal pricetaxtotal;
    protected BigDecimal tax;
    protected BigDecimal actunitprice;
    protected BigDecimal acttaxunitprice;

    /**
     * @param qty          row quantity
     * @param driver       the value the calculator starts from (unit price, tax unit price,
     *                     amount or price-tax total, by subclass)
     * @param taxRate      tax rate in percent
     * @param discountMode "PERCENT", "TOTAL", or "NULL", blank or null for no discount
     * @param discountRate discount rate in percent (PERCENT only)
     * @param precision    amount precision; amounts are rounded half up to it
     * @param adjustAmount added to the row value after discount; zero means no adjustment
     * @param discountAmt  the row's discount amount (TOTAL only)
     */
    public AbstractPriceCalculator(BigDecimal qty, BigDecimal driver, BigDecimal taxRate, String discountMode,
            BigDecimal discountRate, int precision, BigDecimal adjustAmount, BigDecimal discountAmt) {
        this.qty = qty;
        this.driver = driver;
        this.taxRate = taxRate.movePointLeft(2);
        this.discountMode = discountMode;
        this.discountRate = discountRate;
        this.precision = precision;
        this.adjustAmount = adjustAmount;
        this.discountAmt = discountAmt;
    }

    protected boolean isPercent() {
        return "PERCENT".equals(discountMode);
    }

    /**
     * A fixed discount amount is spread over the quantity, so with a zero quantity there is
     * nothing to spread it over and no discount is taken.
     */
    protected boolean isTotal() {
        return "TOTAL".equals(discountMode) && qty.signum() != 0;
    }

    /**
     * The discount on a value before discount: PERCENT takes the rate's share of it (100 takes
     * all), TOTAL takes the row's discount amount, any other mode nothing.
     */
    protected BigDecimal discountOf(BigDecimal gross) {
        if (isPercent()) {
            return gross.multiply(discountRate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
        }
        if (isTotal()) {
            return discountAmt;
        }
        return BigDecimal.ZERO;
    }

    /**
     * Takes the discount back out of a value after discount, sets discountamount and returns the
     * value before discount. With a PERCENT discount of 100 no value before discount can be found
     * from a zero remainder; then the given value is taken as the value before discount and all of
     * it is discounted, so nothing is left to pay.
     */
    protected BigDecimal grossOf(BigDecimal net) {
        BigDecimal gross = net;
        if (isPercent()) {
            BigDecimal left = HUNDRED.subtract(discountRate);
            if (left.signum() == 0) {
                discountamount = net;
                return net;
            }
            gross = net.multiply(HUNDRED).divide(left, precision, RoundingMode.HALF_UP);
        } else if (isTotal()) {
            gross = net.add(discountAmt);
        }
        discountamount = gross.subtract(net);
        return gross;
    }

    /**
     * Tax added to an amount: amount × r, rounded. Example: 100 at 13 % gives 13.00 tax and a
     * 113.00 total.
     */
    protected void taxFromAmount() {
        tax = amount.multiply(taxRate).setScale(precision, RoundingMode.HALF_UP);
        pricetaxtotal = amount.add(tax);
    }

    /**
     * Tax split out of a price-tax total: total × r / (1 + r), rounded; the amount is the rest.
     * Example: 113 at 13 % gives 13.00 tax and 100.00 amount.
     */
    protected void taxFromTotal() {
        tax = pricetaxtotal.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
        amount = pricetaxtotal.subtract(tax);
    }

    protected BigDecimal addTax(BigDecimal price) {
        return price.multiply(BigDecimal.ONE.add(taxRate));
    }

    protected BigDecimal removeTax(BigDecimal price) {
        return price.divide(BigDecimal.ONE.add(taxRate), PRICE_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Actual unit prices are after discount: amount and price-tax total over the quantity, so
     * that quantity × actual price gives them back. A zero quantity is not divided by; the unit
     * prices less a PERCENT share are taken instead.
     */
    protected void actualPrices() {
        if (qty.signum() != 0) {
            actunitprice = amount.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
            acttaxunitprice = pricetaxtotal.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
        } else if (isPercent()) {
            BigDecimal left = HUNDRED.subtract(discountRate);
            actunitprice = unitprice.multiply(left).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
            acttaxunitprice = taxunitprice.multiply(left).divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
        } else {
            actunitprice = unitprice;
            acttaxunitprice = taxunitprice;
        }
    }

    /**
     * A unit price before discount from a row value before discount; zero for a zero quantity,
     * since the row gives no price then.
     */
    protected BigDecimal perUnit(BigDecimal gross) {
        if (qty.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return gross.divide(qty, PRICE_SCALE, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getUnitprice() {
        return unitprice;
    }

    @Override
    public BigDecimal getTaxunitprice() {
        return taxunitprice;
    }

    @Override
    public BigDecimal getDiscountamount() {
        return discountamount;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    @Override
    public BigDecimal getTax() {
        return tax;
    }

    @Override
    public BigDecimal getActunitprice() {
        return actunitprice;
    }

    @Override
    public BigDecimal getActtaxunitprice() {
        return acttaxunitprice;
    }
}
