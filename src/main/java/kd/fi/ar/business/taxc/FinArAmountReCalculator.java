/*
 * Recalculates a finance receivable bill (ar_finarbill) from the trading-tax records of its rows:
 * each row takes its records' taxable amount and tax, the rows' price-tax totals, local amounts
 * and the header sums follow, then the unverified, unsettled and uninvoiced amounts. The
 * fill-back lists the row and header values to write into the form's model.
 */
package kd.fi.ar.business.taxc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;

public class FinArAmountReCalculator {

    /** Scale of the amounts. */
    static final int AMOUNT_SCALE = 2;

    /** Row fields the fill-back writes into the model. */
    private static final String[] ENTRY_FILL_BACK_FIELDS = {"e_amount", "e_tax", "e_recamount", "e_localamt", "e_taxlocalamt"};

    /** Header fields the fill-back writes into the model. */
    private static final String[] HEAD_FILL_BACK_FIELDS = {"amount", "tax", "recamount"};

    /** Header amounts still open, refreshed after the tax changed. */
    private static final String[] REVERSE_WRITE_FIELDS = {"unverifyamount", "unsettleamount", "unsettlelocalamt",
            "uninvoicedamt", "uninvoicedlocalamt"};

    private FinArAmountReCalculator() {
    }

    /**
     * The records by the id of the bill row they are for; records of a row not yet saved (id 0)
     * are left out.
     */
    public static Map<Long, List<DynamicObject>> groupTaxRecordsByEntryId(List<DynamicObject> taxRecords) {
        Map<Long, List<DynamicObject>> grouped = new HashMap<>();
        for (DynamicObject taxRecord : taxRecords) {
            long entryId = taxRecord.getLong("billentryid");
            if (entryId != 0L) {
                grouped.computeIfAbsent(entryId, k -> new ArrayList<>()).add(taxRecord);
            }
        }
        return grouped;
    }

    /**
     * Writes into each row that has records their taxable amount and the sum of their tax lines.
     * True when any row's tax or amount changed.
     */
    public static boolean processTaxAmounts(DynamicObject bill, String entryKey, Map<Long, List<DynamicObject>> grouped) {
        boolean modified = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
            List<DynamicObject> rowRecords = grouped.get(row.getLong("id"));
            if (rowRecords == null) {
                continue;
            }
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject taxRecord : rowRecords) {
                amount = amount.add(taxRecord.getBigDecimal("amount"));
                for (DynamicObject taxLine : taxRecord.getDynamicObjectCollection("tradingtaxrentry")) {
                    tax = tax.add(taxLine.getBigDecimal("taxamount"));
                }
            }
            if (tax.compareTo(row.getBigDecimal("e_tax")) != 0 || amount.compareTo(row.getBigDecimal("e_amount")) != 0) {
                row.set("e_tax", tax);
                row.set("e_amount", amount);
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Row price-tax total = amount + tax; the row's local amount (without tax) and local tax at the
     * bill's exchange rate; the header amount, tax and price-tax total are the rows' sums.
     */
    public static void calculateAmounts(DynamicObject bill) {
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal recAmount = BigDecimal.ZERO;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            BigDecimal rowRecAmount = row.getBigDecimal("e_amount").add(row.getBigDecimal("e_tax"));
            row.set("e_recamount", rowRecAmount);
            row.set("e_localamt", toLocal(row.getBigDecimal("e_amount"), exchangeRate));
            row.set("e_taxlocalamt", toLocal(row.getBigDecimal("e_tax"), exchangeRate));
            amount = amount.add(row.getBigDecimal("e_amount"));
            tax = tax.add(row.getBigDecimal("e_tax"));
            recAmount = recAmount.add(rowRecAmount);
        }
        bill.set("amount", amount);
        bill.set("tax", tax);
        bill.set("recamount", recAmount);
    }

    static BigDecimal toLocal(BigDecimal value, BigDecimal exchangeRate) {
        return value.multiply(exchangeRate).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
    }

    /**
     * What is still open is the price-tax total less what was verified, settled or invoiced;
     * local amounts at the bill's exchange rate.
     */
    public static void recalculateReverseWriteFields(DynamicObject bill) {
        BigDecimal recAmount = bill.getBigDecimal("recamount");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        BigDecimal unsettleAmount = recAmount.subtract(bill.getBigDecimal("settledamt"));
        BigDecimal uninvoicedAmount = recAmount.subtract(bill.getBigDecimal("invoicedamt"));
        bill.set("unverifyamount", recAmount.subtract(bill.getBigDecimal("verifiedamt")));
        bill.set("unsettleamount", unsettleAmount);
        bill.set("unsettlelocalamt", toLocal(unsettleAmount, exchangeRate));
        bill.set("uninvoicedamt", uninvoicedAmount);
        bill.set("uninvoicedlocalamt", toLocal(uninvoicedAmount, exchangeRate));
    }

    /**
     * The rows' amounts and tax and the header sums, to be written into the model.
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill) {
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
        for (int i = 0; i < rows.size(); i++) {
            for (String field : ENTRY_FILL_BACK_FIELDS) {
                fillBack.setEntryValue(i, field, rows.get(i).get(field));
            }
        }
        for (String field : HEAD_FILL_BACK_FIELDS) {
            fillBack.setHeadValue(field, bill.get(field));
        }
        return fillBack;
    }

    public static void updateReverseWriteFieldsToModel(DynamicObject billNew, IDataModel model) {
        copyFields(billNew, model, REVERSE_WRITE_FIELDS);
    }

    static void copyFields(DynamicObject billNew, IDataModel model, String[] fields) {
        for (String field : fields) {
            model.setValue(field, billNew.get(field));
        }
    }
}
