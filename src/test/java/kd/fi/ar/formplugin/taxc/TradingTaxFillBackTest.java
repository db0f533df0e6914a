/*
 * Jobs 10-12: trading tax on the finance and estimated AR bills, driven through the fill-back
 * plug-ins on stored bills; then the refusals, the multi-VAT visibility, the field locks and
 * trading tax switched off by the org parameter.
 */
package kd.fi.ar.formplugin.taxc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.servicehelper.DataStore.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class TradingTaxFillBackTest {

    private DynamicObject org;

    private DynamicObject vat13;

    private DynamicObject twoVat;

    @BeforeEach
    void saveBaseData() {
        // Every test starts from an empty store, with North's trading-tax parameter on and three
        // tax codes saved. Tax records written by an earlier test therefore never count toward a
        // later one.
        DataStore.clear();
        org = save("bos_org", "name", "North");
        save("ar_orgparameter", "org", org, "parameter", "ar_enabletradingtax", "value", "true");
        vat13 = save("msbd_taxcode", "number", "VAT13", "taxcodeproperty", "xx", "taxrate", 13);
        DynamicObject vat6 = save("msbd_taxcode", "number", "VAT6", "taxcodeproperty", "xx", "taxrate", 6);
        // The two-VAT code has no number or rate of its own. Its sub-entries point at VAT13 and
        // VAT6, so one row taxed with it takes both rates.
        twoVat = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_taxcode"));
        twoVat.getDynamicObjectCollection("subentry").addNew().set("subtaxcode", vat13);
        twoVat.getDynamicObjectCollection("subentry").addNew().set("subtaxcode", vat6);
        SaveServiceHelper.save(new DynamicObject[] { twoVat });
    }

    @Test
    void calcTaxOnFinanceBillFillsTaxAmountsAndPlan() {
        // On the saved bill, row 0 is 2 x 100 = 200, with tax 26 and total 226; in local currency
        // that is 200 x exchange rate 2 = 400. Row 1 is 50, with tax 6.50 and total 56.50. The
        // header total is 282.50; less 10 settled, 272.50 is unsettled. The uninvoiced local
        // amount is 282.50 x 2 = 565. The plan rows take 40% (113) and 60% (169.50). One tax
        // record is stored for each row.
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), saveBill("ar_finarbill", vat13, vat13));
        view.invokeOperation("calctaxop");
        FormDataModel model = view.getModel();
        assertAmount("26.00", model.getValue("e_tax", 0));
        assertAmount("226.00", model.getValue("e_recamount", 0));
        assertAmount("400.00", model.getValue("e_localamt", 0));
        assertAmount("6.50", model.getValue("e_tax", 1));
        assertAmount("282.50", model.getValue("recamount"));
        assertAmount("272.50", model.getValue("unsettleamount"));
        assertAmount("565.00", model.getValue("uninvoicedlocalamt"));
        assertAmount("113.00", model.getValue("planpricetax", 0));
        assertAmount("169.50", model.getValue("planpricetax", 1));
        assertEquals(2, DataStore.load("msbd_tradingtaxrecord").size());
    }

    @Test
    void calcTaxOnEstimatedBillAndReloadAfterWriteOffSave() {
        // On the estimated bill, 10 is written off. That leaves 272.50 of the 282.50 total, the
        // whole tax of 26 + 6.50 = 32.50, and 250 - 10 = 240 without tax.
        DynamicObject bill = saveBill("ar_busbill", vat13, vat13);
        BillView view = open(new ArBusBillEditTradingTaxFillBackPlugin(), bill);
        view.invokeOperation("calctaxop");
        FormDataModel model = view.getModel();
        assertAmount("26.00", model.getValue("e_tax", 0));
        assertAmount("272.50", model.getValue("unwoffamt"));
        assertAmount("32.50", model.getValue("unwofftax"));
        assertAmount("240.00", model.getValue("unwoffnotaxamt"));

        // a write-off confirmation stored another record for the first row
        save("msbd_tradingtaxrecord", "billentity", "ar_busbill", "billid", bill.getPkValue(), "billentryid",
                model.getEntryEntity("entry").get(0).getPkValue(), "tax", 5);
        // A plain save does not pick up the extra stored record, so the tax detail still shows the
        // two calculated records.
        view.invokeOperation("save");
        assertEquals(2, allTaxDetail(view));
        // With the write-off confirmation flag in the page cache, the save reloads the detail and
        // now sees three records. It then removes the flag, so the next plain save does not reload
        // again.
        view.getPageCache().put("is_confirm_woff_save", "true");
        view.invokeOperation("save");
        assertEquals(3, allTaxDetail(view));
        assertNull(view.getPageCache().get("is_confirm_woff_save"));
    }

    @Test
    void quantityEditRecalculatesThatRowsTax() {
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), saveBill("ar_finarbill", vat13, vat13));
        // Only the edited row is recalculated: 3 x 100 = 300, with tax 39 and total 339. Row 1 was
        // never calculated, so its tax stays 0, and the header total of 339 comes from row 0
        // alone.
        view.postValue("e_quantity", 3, 0);
        FormDataModel model = view.getModel();
        assertAmount("39.00", model.getValue("e_tax", 0));
        assertAmount("339.00", model.getValue("e_recamount", 0));
        assertAmount("0", model.getValue("e_tax", 1));
        assertAmount("339.00", model.getValue("recamount"));
    }

    @Test
    void rowAddedOnTheFormGetsItsTax() {
        // Both plug-ins are run through the same steps. The store is not cleared between the two
        // passes, so the records are filtered by bill entity further down.
        AbstractFormPlugin[] plugins = { new FinArBillTradingTaxFillBackPlugin(), new ArBusBillEditTradingTaxFillBackPlugin() };
        String[] entities = { "ar_finarbill", "ar_busbill" };
        for (int i = 0; i < 2; i++) {
            BillView view = open(plugins[i], saveBill(entities[i], vat13, vat13));
            view.invokeOperation("newentry");
            // The new row is index 2. Once all four fields are posted, its tax is 2 x 50 x 13% =
            // 13.
            view.postValue("e_taxcode", vat13.getPkValue(), 2);
            view.postValue("e_taxrate", 13, 2);
            view.postValue("e_unitprice", 50, 2);
            view.postValue("e_quantity", 2, 2);
            assertAmount("13.00", view.getModel().getValue("e_tax", 2));
            // one record a taxed row, each tied to its row
            view.invokeOperation("calctaxop");
            List<Object> rowIds = new ArrayList<>();
            for (DynamicObject row : view.getModel().getEntryEntity("entry")) {
                rowIds.add(row.getPkValue());
            }
            List<Object> recordRowIds = new ArrayList<>();
            for (DynamicObject taxRecord : DataStore.load("msbd_tradingtaxrecord")) {
                if (entities[i].equals(taxRecord.getString("billentity"))) {
                    recordRowIds.add(taxRecord.get("billentryid"));
                }
            }
            // The record row ids must equal the bill's row ids in the same order. This means each
            // of the three rows has exactly one record, stored in row order.
            assertEquals(rowIds, recordRowIds);
        }
    }

    @Test
    void discountRateEditTakesItsPercent() {
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), saveBill("ar_finarbill", vat13, vat13));
        // Row 0 becomes 4 x 75 = 300, and the 10% discount brings it to 270. The tax is 270 x 13%
        // = 35.10. The header amounts are row 0's figures only, 270 and 305.10, because row 1 was
        // never calculated.
        view.postValue("e_quantity", 4, 0);
        view.postValue("e_unitprice", 75, 0);
        view.postValue("e_discountrate", 10, 0);
        FormDataModel model = view.getModel();
        assertAmount("270.00", model.getValue("e_amount", 0));
        assertAmount("35.10", model.getValue("e_tax", 0));
        assertAmount("270.00", model.getValue("amount"));
        assertAmount("305.10", model.getValue("recamount"));
    }

    @Test
    void refusedBillsKeepTheirTax() {
        // The extra pairs are set after the defaults, so here the bill is stored as already
        // written off. Such a bill loses the tax button, the calculation is refused with a
        // message, and the row tax stays 0.
        DynamicObject writtenOff = saveBill("ar_finarbill", vat13, vat13, "iswrittenoff", true);
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), writtenOff);
        assertFalse(view.isVisible("bar_tax"));
        view.invokeOperation("calctaxop");
        assertTrue(view.getErrorNotifications().contains("已核销的不能再计算税额"));
        assertAmount("0", view.getModel().getValue("e_tax", 0));

        // A reversal bill, marked both as adjusted and as self written off, is refused in the same
        // way and keeps a total of 0. Across both refusals no tax record reaches the store.
        DynamicObject reversal = saveBill("ar_busbill", vat13, vat13, "isadjust", true, "isselfwoff", true);
        view = open(new ArBusBillEditTradingTaxFillBackPlugin(), reversal);
        assertFalse(view.isVisible("bar_tax"));
        view.invokeOperation("calctaxop");
        assertTrue(view.getErrorNotifications().contains("冲销后的单据不允许计算税金"));
        assertAmount("0", view.getModel().getValue("recamount"));
        assertTrue(DataStore.load("msbd_tradingtaxrecord").isEmpty());
    }

    @Test
    void twoVatCodesOnEveryRowHideTaxCodeAndRate() {
        // Row 0 takes both sub-codes: 200 x 13% + 200 x 6% = 26 + 12 = 38. While row 1 still has a
        // single code, the page cache flag stays "false" and the tax code column stays visible.
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), saveBill("ar_finarbill", twoVat, vat13));
        view.invokeOperation("calctaxop");
        assertAmount("38.00", view.getModel().getValue("e_tax", 0));
        assertTrue(view.isVisible("e_taxcode"));
        assertEquals("false", view.getPageCache().get("HasMultipleVat"));

        // Once row 1 also uses the two-VAT code and is recalculated by the quantity edit, every
        // row has several VAT rates. The flag turns "true", and the tax code and tax rate fields
        // are hidden.
        view.postValue("e_taxcode", twoVat.getPkValue(), 1);
        view.postValue("e_quantity", 2, 1);
        assertEquals("true", view.getPageCache().get("HasMultipleVat"));
        assertFalse(view.isVisible("e_taxcode"));
        assertFalse(view.isVisible("taxrateid"));
    }

    @Test
    void taxAndAmountLocksFollowFxSwitchesAndRecords() {
        DynamicObject bill = saveBill("ar_finarbill", vat13, vat13);
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), bill);
        // Each fx switch locks fields on its own. isfx locks both tax and amount; the
        // price-tax-total switch locks only tax. Turning a switch off unlocks the fields again
        // while the bill has no tax records.
        assertTrue(view.isEnable("e_tax", 0));
        view.postValue("isfx", true);
        assertFalse(view.isEnable("e_tax", 0));
        assertFalse(view.isEnable("e_amount", 0));
        view.postValue("isfx", false);
        view.postValue("isfxpricetaxtotal", true);
        assertFalse(view.isEnable("e_tax", 1));
        assertTrue(view.isEnable("e_amount", 1));
        view.postValue("isfxpricetaxtotal", false);
        assertTrue(view.isEnable("e_tax", 1));

        // with tax records the tax fields stay locked once both switches are off again
        view.invokeOperation("calctaxop");
        view.postValue("isfx", true);
        view.postValue("isfx", false);
        assertFalse(view.isEnable("e_tax", 1));
        assertFalse(view.isEnable("e_taxcode", 1));
        assertTrue(view.isEnable("e_amount", 1));
        // Reopening the stored bill after the calculation shows the tax rate on row 0 locked as
        // well.
        assertFalse(open(new FinArBillTradingTaxFillBackPlugin(), bill).isEnable("taxrateid", 0));
    }

    @Test
    void tradingTaxOffHidesTaxBarAndPanel() {
        // With trading tax on for North, the tax bar is shown and the include-tax switch cannot be
        // edited.
        BillView view = open(new FinArBillTradingTaxFillBackPlugin(), saveBill("ar_finarbill", vat13, vat13));
        assertTrue(view.isVisible("bar_tax"));
        assertFalse(view.isEnable("isincludetax"));

        // South's parameter is "false". Its bill hides the tax bar and the tax panel, and a
        // quantity edit computes no tax.
        DynamicObject otherOrg = save("bos_org", "name", "South");
        save("ar_orgparameter", "org", otherOrg, "parameter", "ar_enabletradingtax", "value", "false");
        DynamicObject bill = saveBill("ar_finarbill", vat13, vat13, "org", otherOrg);
        view = open(new FinArBillTradingTaxFillBackPlugin(), bill);
        assertFalse(view.isVisible("bar_tax"));
        assertFalse(view.isVisible("flexpanelaptax"));
        view.postValue("e_quantity", 3, 0);
        assertAmount("0", view.getModel().getValue("e_tax", 0));
    }

    private static int allTaxDetail(BillView view) {
        // The second argument is passed as null; the count covers every tax detail the helper
        // finds for the open bill.
        return TradingTaxViewHelper.getAllTaxDetail(view, null).size();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "0" matches 0.00 and "226.00" matches 226. A value that is
        // not a BigDecimal fails on the cast, and a null fails inside compareTo with an exception
        // instead of the message.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "got " + actual);
    }

    private static BillView open(AbstractFormPlugin plugin, DynamicObject bill) {
        // The view is built from the bill's entity name and opened from the store by primary key.
        // The plug-in therefore sees the saved data, not the in-memory object passed in.
        BillView view = new BillView(bill.getDataEntityType().getName(), plugin);
        view.openStored(bill.getPkValue());
        return view;
    }

    /**
     * A bill of two rows (2 x 100 and 1 x 50 at 13%), 10 settled or written off, two plan rows
     * of 40% and 60%; then the given header values.
     */
    private DynamicObject saveBill(String entity, DynamicObject taxCode0, DynamicObject taxCode1, Object... fieldsAndValues) {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        bill.set("org", org);
        bill.set("exchangerate", 2);
        // The estimated bill records the 10 as written off, and the finance bill records it as
        // settled. This matches the unwoff and unsettle figures asserted above.
        bill.set("ar_busbill".equals(entity) ? "woffamt" : "settledamt", 10);
        DynamicObject[] taxCodes = { taxCode0, taxCode1 };
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("entry").addNew();
            row.set("e_taxcode", taxCodes[i]);
            row.set("e_taxrate", 13);
            row.set("e_quantity", 2 - i);
            row.set("e_unitprice", 100 - 50 * i);
        }
        // Only the finance bill gets plan rows; the estimated bill has none.
        if ("ar_finarbill".equals(entity)) {
            bill.getDynamicObjectCollection("planentity").addNew().set("planrate", 40);
            bill.getDynamicObjectCollection("planentity").addNew().set("planrate", 60);
        }
        // The extra values are read as name/value pairs. An odd count fails on the last name with
        // an index error.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            bill.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }
}
