/*
 * Stand-in for the platform's TradingTaxServiceHelper, with a plain tax service behind it. Tax
 * records (msbd_tradingtaxrecord) are kept in the store, one per taxed bill row; a form lists
 * the ids of its records in the page cache.
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.scmc.taxc.TracingTaxEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TradingTaxServiceHelper {

    public static final String RECORD_ENTITY = "msbd_tradingtaxrecord";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** The stored records of those rows of those bills. */
    public static DynamicObject[] getTradingTaxRecords(String billEntity, Set<Object> billIds, Set<Object> billEntryIds,
            String recordEntity) {
        QFilter filter = new QFilter("billentity", "=", billEntity).and("billid", "in", billIds)
                .and("billentryid", "in", billEntryIds);
        return BusinessDataServiceHelper.load(recordEntity, "id", filter.toArray());
    }

    /**
     * The page-cache text listing the records: those of the base text still stored, then the
     * given ones.
     */
    public static String generateTradingTaxCache(DynamicObject[] taxRecords, String baseCache) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject taxRecord : TradingTaxViewHelper.loadRecords(baseCache)) {
            ids.add(String.valueOf(taxRecord.getPkValue()));
        }
        for (DynamicObject taxRecord : taxRecords) {
            ids.add(String.valueOf(taxRecord.getPkValue()));
        }
        return String.join(",", ids);
    }

    /**
     * The plain tax service: for each given row with a tax code, a record of the row's taxable
     * amount (quantity x unit price less the discount: the discount rate's percent of it, or with
     * no rate the discount amount) with one tax line per tax of its code: the code's sub-codes at
     * their own rates when it has any, else the code itself at the row's rate (percent). The
     * records are stored in place of the earlier ones of the same rows.
     */
    static DynamicObject[] calculateTaxRecords(DynamicObject bill, TracingTaxEntity tracing, int[] rows) {
        DynamicObjectCollection entryRows = bill.getDynamicObjectCollection(tracing.getEntryKey());
        List<DynamicObject> taxRecords = new ArrayList<>();
        for (int rowIndex : rows) {
            DynamicObject row = entryRows.get(rowIndex);
            DynamicObject taxCode = row.getDynamicObject("e_taxcode");
            if (taxCode == null) {
                continue;
            }
            long entryId = row.getLong("id");
            if (entryId != 0L) {
                DeleteServiceHelper.delete(RECORD_ENTITY, new QFilter("billentity", "=", tracing.getBillEntity())
                        .and("billentryid", "=", entryId).toArray());
            }
            BigDecimal gross = row.getBigDecimal("e_quantity").multiply(row.getBigDecimal("e_unitprice"));
            BigDecimal discountRate = row.getBigDecimal("e_discountrate");
            BigDecimal discount = discountRate.signum() != 0 ? gross.multiply(discountRate).divide(HUNDRED)
                    : row.getBigDecimal("e_discountamount");
            BigDecimal amount = gross.subtract(discount).setScale(2, RoundingMode.HALF_UP);
            DynamicObject taxRecord = new DynamicObject(EntityMetadataCache.getDataEntityType(RECORD_ENTITY));
            taxRecord.set("billentity", tracing.getBillEntity());
            taxRecord.set("billid", bill.getPkValue());
            taxRecord.set("billentryid", entryId);
            taxRecord.set("taxcode", taxCode);
            taxRecord.set("amount", amount);
            DynamicObjectCollection taxLines = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
            DynamicObjectCollection subCodes = taxCode.getDynamicObjectCollection("subentry");
            if (subCodes.isEmpty()) {
                addTaxLine(taxLines, taxCode, row.getBigDecimal("e_taxrate"), amount);
            }
            for (DynamicObject subCode : subCodes) {
                DynamicObject code = subCode.getDynamicObject("subtaxcode");
                addTaxLine(taxLines, code, code.getBigDecimal("taxrate"), amount);
            }
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject taxLine : taxLines) {
                tax = tax.add(taxLine.getBigDecimal("taxamount"));
            }
            taxRecord.set("tax", tax);
            taxRecords.add(taxRecord);
        }
        DynamicObject[] result = taxRecords.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(result);
        return result;
    }

    private static void addTaxLine(DynamicObjectCollection taxLines, DynamicObject taxCode, BigDecimal taxRate, BigDecimal amount) {
        DynamicObject taxLine = taxLines.addNew();
        taxLine.set("taxcode", taxCode);
        taxLine.set("taxrate", taxRate);
        taxLine.set("taxamount", amount.multiply(taxRate).divide(HUNDRED, 2, RoundingMode.HALF_UP));
    }
}
