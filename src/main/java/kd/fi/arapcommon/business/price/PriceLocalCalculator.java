/*
 * Runs a row price calculator and converts its amount, tax and price-tax total to the local
 * currency by the bill's exchange rate and quotation, at the local precision.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PriceLocalCalculator {

    private final IPriceCalculate calculator;
    private final BigDecimal exchangeRate;
    private final int localPrecision;
    private final String quotation;

    private BigDecimal amountlocal;
    private BigDecimal taxlocal;
    private BigDecimal pricetaxtotallocal;

    public PriceLocalCalculator(IPriceCalculate calculator, BigDecimal exchangeRate, int localPrecision, String quotation) {
        this.calculator = calculator;
        this.exchangeRate = exchangeRate;
        this.localPrecision = localPrecision;
        this.quotation = quotation;
    }

    /**
     * Runs the wrapped calculator, then converts. As the bill form does for its own local
     * amounts: with tax included the total and tax are converted and the local amount is their
     * difference; otherwise amount and tax are converted and added. Either way local amount +
     * local tax = local total.
     */
    public void calculate() {
        calculator.calculate();
        taxlocal = toLocal(calculator.getTax());
        if (calculator.isIncludeTax()) {
            pricetaxtotallocal = toLocal(calculator.getPricetaxtotal());
            amountlocal = pricetaxtotallocal.subtract(taxlocal);
        } else {
            amountlocal = toLocal(calculator.getAmount());
            pricetaxtotallocal = amountlocal.add(taxlocal);
        }
    }

    /**
     * Quotation "1" divides by the rate, any other quotation multiplies, rounded half up to the
     * local precision. Example: 100 at rate 7 gives 700.00 by multiplication or 14.29 by
     * division. A zero rate is never divided by: it multiplies, giving zero local amounts.
     */
    private BigDecimal toLocal(BigDecimal value) {
        if ("1".equals(quotation) && exchangeRate.signum() != 0) {
            return value.divide(exchangeRate, localPrecision, RoundingMode.HALF_UP);
        }
        return value.multiply(exchangeRate).setScale(localPrecision, RoundingMode.HALF_UP);
    }

    public BigDecimal getUnitprice() {
        return calculator.getUnitprice();
    }

    public BigDecimal getTaxunitprice() {
        return calculator.getTaxunitprice();
    }

    public BigDecimal getDiscountamount() {
        return calculator.getDiscountamount();
    }

    public BigDecimal getAmount() {
        return calculator.getAmount();
    }

    public BigDecimal getPricetaxtotal() {
        return calculator.getPricetaxtotal();
    }

    public BigDecimal getTax() {
        return calculator.getTax();
    }

    public BigDecimal getActunitprice() {
        return calculator.getActunitprice();
    }

    public BigDecimal getActtaxunitprice() {
        return calculator.getActtaxunitprice();
    }

    public BigDecimal getAmountlocal() {
        return amountlocal;
    }

    public BigDecimal getTaxlocal() {
        return taxlocal;
    }

    public BigDecimal getPricetaxtotallocal() {
        return pricetaxtotallocal;
    }
}
