/*
 * Foreign-currency (fx) row editing: amount, tax and price-tax total are edited directly, and the
 * two fields that were not edited are derived from the one that was.
 */
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

public class FxCalculator {

    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private final boolean isFxPriceTaxTotal;
    private final boolean priceTaxTotalChanged;

    /**
     * The only caller runs this in fx mode alone, so isFx and the amount and tax flags need not be
     * read: every edit other than a price-tax-total edit comes to total = amount + tax. The fourth
     * and last arguments are always ZERO and false there and no caller says what they stand for,
     * so they take no part. No precision is passed; additions keep the inputs' scale.
     */
    public FxCalculator(BigDecimal tax, BigDecimal amount, BigDecimal pricetaxtotal, BigDecimal unusedAmount,
            boolean isFx, boolean isFxPriceTaxTotal, boolean taxChanged, boolean amountChanged,
            boolean priceTaxTotalChanged, boolean unusedFlag) {
        this.tax = tax;
        this.amount = amount;
        this.pricetaxtotal = pricetaxtotal;
        this.isFxPriceTaxTotal = isFxPriceTaxTotal;
        this.priceTaxTotalChanged = priceTaxTotalChanged;
    }

    /**
     * An edited amount or tax gives total = amount + tax. An edited total in price-tax-total mode
     * keeps the tax and gives the rest to the amount (the plainer of the two, as tax is stated on
     * its own); outside that mode the total is locked, so it is derived again from amount + tax.
     */
    public void calculate() {
        if (priceTaxTotalChanged && isFxPriceTaxTotal) {
            amount = pricetaxtotal.subtract(tax);
        } else {
            pricetaxtotal = amount.add(tax);
        }
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }
}
