/*
 * Recalculates an estimated receivable bill (ar_busbill) from the trading-tax records of its
 * rows. Rows, amounts and the fill-back are worked out as on the finance bill; the amounts still
 * open here are those not yet written off, invoiced or related to an invoice.
 */
package kd.fi.ar.business.taxc;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

public class ArBusBillAmountReCalculator {

    /** Header amounts still open, refreshed after the tax changed. */
    private static final String[] REVERSE_WRITE_FIELDS = {"unwoffamt", "unwofftax", "unwoffnotaxamt", "uninvoicedamt",
            "unrelateinvamt", "unwoffnotaxlocamt", "unwofflocamt", "unwofftaxlocal", "uninvoicedlocamt"};

    private ArBusBillAmountReCalculator() {
    }

    public static Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        return FinArAmountReCalculator.groupTaxRecordsByEntryId(taxRecords);
    }

    public static boolean processTaxAmounts(DynamicObject bill, String entryKey, Map<Long, List<DynamicObject>> grouped) {
        return FinArAmountReCalculator.processTaxAmounts(bill, entryKey, grouped);
    }

    public static void calculateAmounts(DynamicObject bill) {
        FinArAmountReCalculator.calculateAmounts(bill);
    }

    /**
     * Not written off: the price-tax total and the tax less what was written off, the amount
     * without tax being their difference; uninvoiced and unrelated amounts less what was
     * invoiced or related; local amounts at the bill's exchange rate.
     */
    public static void recalculateReverseWriteFields(DynamicObject bill) {
        BigDecimal recAmount = bill.getBigDecimal("recamount");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        BigDecimal unwoffAmount = recAmount.subtract(bill.getBigDecimal("woffamt"));
        BigDecimal unwoffTax = bill.getBigDecimal("tax").subtract(bill.getBigDecimal("wofftax"));
        BigDecimal uninvoicedAmount = recAmount.subtract(bill.getBigDecimal("invoicedamt"));
        BigDecimal unwoffLocalAmount = FinArAmountReCalculator.toLocal(unwoffAmount, exchangeRate);
        BigDecimal unwoffLocalTax = FinArAmountReCalculator.toLocal(unwoffTax, exchangeRate);
        bill.set("unwoffamt", unwoffAmount);
        bill.set("unwofftax", unwoffTax);
        bill.set("unwoffnotaxamt", unwoffAmount.subtract(unwoffTax));
        bill.set("uninvoicedamt", uninvoicedAmount);
        bill.set("unrelateinvamt", recAmount.subtract(bill.getBigDecimal("relateinvamt")));
        bill.set("unwofflocamt", unwoffLocalAmount);
        bill.set("unwofftaxlocal", unwoffLocalTax);
        bill.set("unwoffnotaxlocamt", unwoffLocalAmount.subtract(unwoffLocalTax));
        bill.set("uninvoicedlocamt", FinArAmountReCalculator.toLocal(uninvoicedAmount, exchangeRate));
    }

    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        return FinArAmountReCalculator.buildFillBack(bill);
    }

    public static void updateReverseWriteFieldsToModel(DynamicObject billNew, IDataModel model) {
        FinArAmountReCalculator.copyFields(billNew, model, REVERSE_WRITE_FIELDS);
    }
}
