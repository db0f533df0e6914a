/*
 * Tests of the row price calculators' rules that the revenue confirmation bill rests on: tax in
 * and out of the price, the three discount modes, zero quantity, local conversion and fx edits.
 */
package kd.fi.arapcommon.business.price;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class PriceCalculatorTest {

    /**
     * Zero is used both as the empty discount rate or discount amount and as the zero quantity.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO;

    private static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    /**
     * calculate() must run before any getter is read. The same instance is returned so that it can
     * be checked directly.
     */
    private static AbstractPriceCalculator run(AbstractPriceCalculator c) {
        c.calculate();
        return c;
    }

    /** Expected unit price, tax unit price, discount, amount, tax, total, actual prices. */
    private static void check(IPriceCalculate c, String... expected) {
        // The array order must match the javadoc above. Values are compared with compareTo, so
        // scale is ignored: "200" matches 200.00.
        BigDecimal[] actual = {c.getUnitprice(), c.getTaxunitprice(), c.getDiscountamount(), c.getAmount(),
            c.getTax(), c.getPricetaxtotal(), c.getActunitprice(), c.getActtaxunitprice()};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(0, d(expected[i]).compareTo(actual[i]), "value " + i + " was " + actual[i]);
        }
    }

    @Test
    void noDiscountTaxOutAndIn() {
        // Tax is added on top of a price: 2 x 100 = 200, with tax 26 and total 226. A
        // tax-inclusive price of 113 gives back a unit price of 113 / 1.13 = 100.
        check(run(new UnitPriceCalculator(d("2"), d("100"), d("13"), "NULL", ZERO, 2, ZERO, ZERO)),
            "100", "113", "0", "200.00", "26.00", "226.00", "100", "113");
        check(run(new TaxUnitPriceCalculator(d("1"), d("113"), d("13"), "NULL", ZERO, 2, ZERO, ZERO)),
            "100", "113", "0", "100.00", "13.00", "113.00", "100", "113");
        check(run(new PriceTotalCalculator(d("2"), d("200"), d("13"), "NULL", ZERO, 2, ZERO, ZERO)),
            "100", "113", "0", "200", "26.00", "226.00", "100", "113");
        check(run(new PriceTaxTotalCalculator(d("2"), d("226"), d("13"), "NULL", ZERO, 2, ZERO, ZERO)),
            "100", "113", "0", "200.00", "26.00", "226", "100", "113");
    }

    @Test
    void percentDiscountTakesItsShareAndHundredLeavesNothing() {
        // A 10% discount on the net 200 is 20, leaving 180, with tax 23.40 and total 203.40. The
        // actual prices are 90 and 101.7.
        check(run(new UnitPriceCalculator(d("2"), d("100"), d("13"), "PERCENT", d("10"), 2, ZERO, ZERO)),
            "100", "113", "20.00", "180.00", "23.40", "203.40", "90", "101.7");
        // Starting from the tax-inclusive price, the discount is 10% of 226, which is 22.60, and
        // the net and tax come out the same.
        check(run(new TaxUnitPriceCalculator(d("2"), d("113"), d("13"), "PERCENT", d("10"), 2, ZERO, ZERO)),
            "100", "113", "22.60", "180.00", "23.40", "203.40", "90", "101.7");
        check(run(new PriceTotalCalculator(d("2"), d("180"), d("13"), "PERCENT", d("10"), 2, ZERO, ZERO)),
            "100", "113", "20.00", "180", "23.40", "203.40", "90", "101.7");
        check(run(new PriceTaxTotalCalculator(d("2"), d("203.40"), d("13"), "PERCENT", d("10"), 2, ZERO, ZERO)),
            "100", "113", "22.60", "180.00", "23.40", "203.40", "90", "101.7");
        // A 100% discount takes the whole 200 and leaves every amount and actual price at 0.
        check(run(new PriceTotalCalculator(d("2"), d("200"), d("13"), "PERCENT", d("100"), 2, ZERO, ZERO)),
            "100", "113", "200", "0", "0", "0", "0", "0");
    }

    @Test
    void totalDiscountIsSpreadOverTheQuantity() {
        // The discount amount of 20 comes off the net total: 4 x 25 = 100, less 20, is 80. Spread
        // over 4 units, the actual price is 20, or 22.6 with tax.
        check(run(new UnitPriceCalculator(d("4"), d("25"), d("13"), "TOTAL", ZERO, 2, ZERO, d("20"))),
            "25", "28.25", "20", "80.00", "10.40", "90.40", "20", "22.6");
        // From the tax-inclusive price, 13 comes off the gross: 4 x 28.25 = 113, less 13, is 100.
        // That gives 88.50 net plus 11.50 tax, with actual prices of 100 / 4 = 25 and 88.50 / 4 =
        // 22.125.
        check(run(new TaxUnitPriceCalculator(d("4"), d("28.25"), d("13"), "TOTAL", ZERO, 2, ZERO, d("13"))),
            "25", "28.25", "13", "88.50", "11.50", "100.00", "22.125", "25");
        check(run(new PriceTotalCalculator(d("4"), d("80"), d("13"), "TOTAL", ZERO, 2, ZERO, d("20"))),
            "25", "28.25", "20", "80", "10.40", "90.40", "20", "22.6");
        check(run(new PriceTaxTotalCalculator(d("4"), d("100"), d("13"), "TOTAL", ZERO, 2, ZERO, d("13"))),
            "25", "28.25", "13", "88.50", "11.50", "100", "22.125", "25");
    }

    @Test
    void zeroQuantityDividesByNothing() {
        // With quantity 0, a total discount is not applied and not spread, so the actual price
        // stays 100. A percent discount still reduces the price to 90.
        check(run(new UnitPriceCalculator(ZERO, d("100"), d("13"), "TOTAL", ZERO, 2, ZERO, d("20"))),
            "100", "113", "0", "0", "0", "0", "100", "113");
        check(run(new TaxUnitPriceCalculator(ZERO, d("113"), d("13"), "PERCENT", d("10"), 2, ZERO, ZERO)),
            "100", "113", "0", "0", "0", "0", "90", "101.7");
        // With quantity 0, a given total yields unit prices of 0 instead of dividing. The amount
        // and tax are still computed: 50, plus 10% = 5, giving 55.
        check(run(new PriceTotalCalculator(ZERO, d("50"), d("10"), "TOTAL", ZERO, 2, ZERO, d("5"))),
            "0", "0", "0", "50", "5.00", "55.00", "0", "0");
        check(run(new PriceTaxTotalCalculator(ZERO, d("55"), d("10"), "NULL", ZERO, 2, ZERO, ZERO)),
            "0", "0", "0", "50.00", "5.00", "55", "0", "0");
    }

    private static PriceLocalCalculator local(AbstractPriceCalculator c, String rate, String quotation) {
        PriceLocalCalculator localCalculator = new PriceLocalCalculator(c, d(rate), 2, quotation);
        localCalculator.calculate();
        return localCalculator;
    }

    private static void checkLocal(PriceLocalCalculator c, String amount, String tax, String total) {
        // Unlike check, these asserts use equals, so the expected strings must carry the same
        // scale as the result ("700.00", not "700").
        assertEquals(d(amount), c.getAmountlocal());
        assertEquals(d(tax), c.getTaxlocal());
        assertEquals(d(total), c.getPricetaxtotallocal());
    }

    @Test
    void localAmountsByQuotationAndZeroRate() {
        // Quotation "0" multiplies by the rate 7: 700, 91 and 791.
        checkLocal(local(new UnitPriceCalculator(d("1"), d("100"), d("13"), "NULL", ZERO, 2, ZERO, ZERO), "7", "0"),
            "700.00", "91.00", "791.00");
        // Quotation "1" divides by 7. The net of 14.29 and tax of 1.86 are rounded first, and the
        // total is their sum, 16.15; it is not 113 / 7 = 16.14.
        checkLocal(local(new UnitPriceCalculator(d("1"), d("100"), d("13"), "NULL", ZERO, 2, ZERO, ZERO), "7", "1"),
            "14.29", "1.86", "16.15");
        // When the price includes tax, the total 16.14 and the tax 1.86 are converted, and the net
        // is their difference, 14.28.
        checkLocal(local(new TaxUnitPriceCalculator(d("1"), d("113"), d("13"), "NULL", ZERO, 2, ZERO, ZERO), "7", "1"),
            "14.28", "1.86", "16.14");
        // A rate of 0 with quotation "1" gives zeros instead of a division error.
        checkLocal(local(new UnitPriceCalculator(d("1"), d("100"), d("13"), "NULL", ZERO, 2, ZERO, ZERO), "0", "1"),
            "0.00", "0.00", "0.00");
    }

    private static FxCalculator fx(boolean isFxPriceTaxTotal, boolean taxChanged, boolean amountChanged,
            boolean totalChanged) {
        // The tax of 13, amount of 120 and total of 113 do not agree with each other on purpose.
        // Whichever field comes out changed shows what was derived. The first two flags are
        // opposites: one is the price-tax-total mode and the other the plain fx mode.
        FxCalculator c = new FxCalculator(d("13"), d("120"), d("113"), ZERO, !isFxPriceTaxTotal, isFxPriceTaxTotal,
            taxChanged, amountChanged, totalChanged, false);
        c.calculate();
        return c;
    }

    private static void checkFx(FxCalculator c, String amount, String tax, String total) {
        // These checks use equals, so the results must carry the scale of the given inputs: "120",
        // not "120.00".
        assertEquals(d(amount), c.getAmount());
        assertEquals(d(tax), c.getTax());
        assertEquals(d(total), c.getPricetaxtotal());
    }

    @Test
    void fxDerivesTheFieldsNotEdited() {
        // an edited tax (or amount) gives total = amount + tax, also in price-tax-total mode
        checkFx(fx(true, true, false, false), "120", "13", "133");
        // an edited total in price-tax-total mode keeps the tax and gives the rest to the amount
        checkFx(fx(true, false, false, true), "100", "13", "113");
        // outside that mode an edited total is derived again from amount + tax
        checkFx(fx(false, false, false, true), "120", "13", "133");
    }
}
