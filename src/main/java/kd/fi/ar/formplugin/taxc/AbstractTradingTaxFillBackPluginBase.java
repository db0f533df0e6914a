/*
 * Shared form logic for trading-tax fill-back on AR bills. Subclasses supply the entry and field
 * keys, and the base locks, shows or hides tax, amount, tax code and rate fields based on the
 * trading-tax state. Quantity, price and discount edits start a tax-amount calculation for the
 * edited row. Derived flags live in the page cache as "true"/"false" strings; they are computed on
 * first read and cleared when a new bill is created.
 */
package kd.fi.ar.formplugin.taxc;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.scmc.taxc.TaxCalcEnum;
import kd.bos.ext.scmc.taxc.formplugin.AbstractTradingTaxFillBackPlugin;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxViewHelper;
import kd.bos.form.IFormView;
import kd.fi.ar.business.taxc.FinArAmountReCalculator;
import kd.fi.ar.business.taxc.TradingTaxHelper;

/**
 * @description 交易计税通用抽象基类
 */
public abstract class AbstractTradingTaxFillBackPluginBase extends AbstractTradingTaxFillBackPlugin {

    /**
     * These keys are cleared together in clearPageCache. The multiple-VAT key is written by
     * setHasMultipleVat and read by hasMultipleVat.
     */
    protected static final String CACHE_KEY_HAS_TRADING_TAX_POINTER = "HasTradingTaxPointer";
    protected static final String CACHE_KEY_HAS_MULTIPLE_VAT = "HasMultipleVat";

    /**
     * Subclass hooks return the entry key and the field keys to lock, show or hide.
     * clearExtPageCache lets a subclass drop its own cached keys when a new bill is created.
     */
    protected abstract String getEntryKey();
    protected abstract String getTaxCodeField();
    protected abstract String getTaxRateIdField();
    protected abstract String getTaxField();
    protected abstract String getAmountField();
    protected abstract void clearExtPageCache();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        if ("isfx".equals(fieldName) || "isfxpricetaxtotal".equals(fieldName)) {
            setEntryFieldLockByFxSwitch();

            boolean isfx = Boolean.TRUE.equals(getModel().getValue("isfx"));
            boolean isfxpricetaxtotal = Boolean.TRUE.equals(getModel().getValue("isfxpricetaxtotal"));
            // With both options off, setEntryFieldLockByFxSwitch has just re-enabled the tax
            // field. The pointer-based lock therefore runs afterwards to lock it again when the
            // bill already has tax records.
            if (!isfx && !isfxpricetaxtotal) {
                setTaxFieldLockByPointer();
            }
        }

        if (isTaxCalcTriggerField(fieldName)) {
            handleTaxCalcFieldChanged(e);
        }
    }

    private boolean isTaxCalcTriggerField(String fieldName) {
        return "e_quantity".equals(fieldName)
                || "e_unitprice".equals(fieldName)
                || "e_discountrate".equals(fieldName)
                || "e_discountamount".equals(fieldName);
    }

    /**
     * Does nothing when trading tax is off or the event carries no change. Only the first changed
     * row is recalculated, so a change set spanning several rows triggers one row's calculation.
     */
    protected void handleTaxCalcFieldChanged(PropertyChangedArgs e) {
        if (!isEnableTradingTax()) {
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }

        int rowIndex = changeSet[0].getRowIndex();
        TradingTaxViewHelper.invokeCalcTaxCodeThread(getView(), new int[]{rowIndex}, TaxCalcEnum.taxamount, getTracingTaxEntity());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        clearPageCache();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setFieldControlOnLoad();
        setTaxCodeAndRateVisible();
    }

    /**
     * With trading tax on, tax fields follow the tax records and the price options are forced.
     * With it off, the tax toolbar and panel are hidden.
     */
    protected void setFieldControlOnLoad() {
        if (isEnableTradingTax()) {
            setTaxFieldLockByPointer();
            controlPriceInputField();
        } else {
            getView().setVisible(false, "bar_tax", "flexpanelaptax");
        }
    }

    protected boolean hasTradingTaxPointer() {
        List<DynamicObject> taxRecords = TradingTaxViewHelper.getAllTaxDetail(getView(), getTracingTaxEntity());
        return taxRecords != null && !taxRecords.isEmpty();
    }

    protected boolean isEnableTradingTax() {
        return TradingTaxHelper.isEnableTradingTax(getView());
    }

    /**
     * Example: entries 1 and 2 each carrying two VAT tax codes store true. If entry 2 has only
     * one, or there are no tax records at all, the stored flag is false.
     */
    protected void updateMultipleVatFlagFromCache() {
        List<DynamicObject> taxRecords = TradingTaxViewHelper.getAllTaxDetail(getView(), getTracingTaxEntity());
        if (taxRecords == null || taxRecords.isEmpty()) {
            setHasMultipleVat(false);
            return;
        }

        Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId = FinArAmountReCalculator.groupTaxRecordsByEntryId(taxRecords);
        Set<Long> entryIds = getEntryIds();
        boolean hasMultipleVat = isAllEntriesHaveMultipleVat(taxRecordsGroupedByEntryId, entryIds);
        setHasMultipleVat(hasMultipleVat);
    }

    /**
     * The flag is computed and cached only on the first read after the cache is cleared; later
     * reads parse the stored string.
     */
    protected boolean hasMultipleVat() {
        String value = getPageCache().get(CACHE_KEY_HAS_MULTIPLE_VAT);
        if (value == null) {
            updateMultipleVatFlagFromCache();
            value = getPageCache().get(CACHE_KEY_HAS_MULTIPLE_VAT);
        }
        return Boolean.parseBoolean(value);
    }

    protected void setHasMultipleVat(boolean hasMultipleVat) {
        getPageCache().put(CACHE_KEY_HAS_MULTIPLE_VAT, String.valueOf(hasMultipleVat));
    }

    /**
     * Rows whose id is null or 0 are skipped, so they never take part in the all-entries check;
     * the remaining values are cast to Long.
     */
    protected Set<Long> getEntryIds() {
        IDataModel model = getModel();
        Set<Long> entryIds = new HashSet<>();
        int rowCount = model.getEntryRowCount(getEntryKey());
        for (int i = 0; i < rowCount; i++) {
            Object entryId = model.getValue("entry.id", i);
            if (entryId != null && !Long.valueOf(0).equals(entryId)) {
                entryIds.add((Long) entryId);
            }
        }
        return entryIds;
    }

    protected void clearPageCache() {
        getPageCache().remove("EnableTradingTax");
        getPageCache().remove(CACHE_KEY_HAS_TRADING_TAX_POINTER);
        getPageCache().remove(CACHE_KEY_HAS_MULTIPLE_VAT);
        clearExtPageCache();
    }

    /**
     * Tax code and rate are shown unless every saved entry has more than one VAT tax code.
     */
    protected void setTaxCodeAndRateVisible() {
        IFormView view = getView();
        if (!hasMultipleVat()) {
            view.setVisible(true, getTaxCodeField());
            view.setVisible(true, getTaxRateIdField());
        } else {
            view.setVisible(false, getTaxCodeField());
            view.setVisible(false, getTaxRateIdField());
        }
    }

    protected void setTaxFieldLockByPointer() {
        IDataModel model = getModel();
        IFormView view = getView();

        boolean isfx = Boolean.TRUE.equals(model.getValue("isfx"));
        boolean isfxpricetaxtotal = Boolean.TRUE.equals(model.getValue("isfxpricetaxtotal"));
        // The fx options take precedence: when either is on, this method leaves the locks set by
        // setEntryFieldLockByFxSwitch unchanged. It only ever locks fields and never re-enables
        // them.
        if (isfx || isfxpricetaxtotal) {
            return;
        }

        if (!hasTradingTaxPointer()) {
            return;
        }

        int rowCount = model.getEntryRowCount(getEntryKey());
        for (int i = 0; i < rowCount; i++) {
            view.setEnable(false, i, getTaxCodeField(), getTaxRateIdField(), getTaxField(), "e_taxrate");
        }
    }

    protected void controlPriceInputField() {
        IDataModel model = getModel();
        IFormView view = getView();

        model.setValue("isincludetax", false);
        view.setEnable(false, "isincludetax");

        String isBOTP = (String) view.getFormShowParameter().getCustomParam("botptag_of_datasource");
        boolean isFromBOTP = "true".equals(isBOTP);

        // A bill opened from a BOTP conversion, marked by this custom parameter equal to "true",
        // keeps its incoming "ispricetotal" value; otherwise the value is reset to false. Either
        // way the option stays editable.
        if (!isFromBOTP) {
            model.setValue("ispricetotal", false);
        }
        view.setEnable(true, "ispricetotal");
    }

    protected void setEntryFieldLockByFxSwitch() {
        boolean enableTradingTax = isEnableTradingTax();
        boolean isfx = Boolean.TRUE.equals(getModel().getValue("isfx"));
        boolean isfxpricetaxtotal = Boolean.TRUE.equals(getModel().getValue("isfxpricetaxtotal"));

        // Example: trading tax on, isfx off and isfxpricetaxtotal on gives a locked tax field and
        // an editable amount field. With trading tax off, both stay editable.
        boolean taxLocked = enableTradingTax && (isfx || isfxpricetaxtotal);
        boolean amountLocked = enableTradingTax && isfx;

        IFormView view = getView();
        IDataModel model = getModel();

        int rowCount = model.getEntryRowCount(getEntryKey());
        for (int i = 0; i < rowCount; i++) {
            view.setEnable(!taxLocked, i, getTaxField());
            view.setEnable(!amountLocked, i, getAmountField());
        }
    }
    /**
     * Counts tax entries whose tax code property is "jx" or "xx" across all of the entry's tax
     * records, and returns true as soon as a second one is found. Example: two records with one
     * "xx" code each give true, while a single "jx" code gives false. Records without tax entries
     * and tax entries without a tax code are skipped.
     */
    public boolean hasMultipleVatTaxRecordsByEntryId(Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId, Long entryId) {
        if (taxRecordsGroupedByEntryId == null || entryId == null) {
            return false;
        }
        List<DynamicObject> entryTaxRecords = taxRecordsGroupedByEntryId.get(entryId);
        if (entryTaxRecords == null || entryTaxRecords.isEmpty()) {

            return false ;
        }
        int vatCount = 0;
        for (DynamicObject taxRecord : entryTaxRecords) {
            DynamicObjectCollection taxEntryCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
            if (taxEntryCollection == null || taxEntryCollection.isEmpty()) {
                continue;
            }
            for (DynamicObject taxEntry : taxEntryCollection) {
                DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
                if (taxCode != null) {
                    String taxCodeProperty = taxCode.getString("taxcodeproperty");
                    if ("jx".equals(taxCodeProperty) || "xx".equals(taxCodeProperty)) {
                        vatCount++;
                        if (vatCount > 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;

    }


    public boolean isAllEntriesHaveMultipleVat(Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId,
                                                Set<Long> entryIds) {
        // An empty or null entry set yields false, so a bill without saved entries never counts as
        // multiple-VAT.
        if (taxRecordsGroupedByEntryId == null || entryIds == null || entryIds.isEmpty()) {
            return false ;
        }
        for (Long entryId : entryIds) {
            if (!hasMultipleVatTaxRecordsByEntryId(taxRecordsGroupedByEntryId, entryId)) {
                return false;
            }
        }
        return true;
    }
}
