/*
 * Stand-in for the platform's TradingTaxViewHelper: trading tax as an open bill form sees it. The
 * form's tax records are those listed in its page cache under "taxresult".
 */
package kd.bos.ext.scmc.taxc.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxCalcEnum;
import kd.bos.ext.scmc.taxc.TracingTaxEntity;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TradingTaxViewHelper {

    public static final String CACHE_KEY_TAX_RESULT = "taxresult";

    /** The panel that shows the bill's tax records. */
    private static final String TAX_PANEL = "flexpanelaptax";

    /**
     * Calculates the given rows' tax, lists their new records in the page cache with the
     * others, and fills all of them back into the bill (the calculation runs at once here).
     */
    public static void invokeCalcTaxCodeThread(IFormView view, int[] rows, TaxCalcEnum calc, TracingTaxEntity tracing) {
        DynamicObject[] taxRecords = TradingTaxServiceHelper.calculateTaxRecords(view.getModel().getDataEntity(true), tracing, rows);
        PageCache pageCache = view.getPageCache();
        pageCache.put(CACHE_KEY_TAX_RESULT,
                TradingTaxServiceHelper.generateTradingTaxCache(taxRecords, pageCache.get(CACHE_KEY_TAX_RESULT)));
        tracing.getFillBackPlugin().fillBack(getAllTaxDetail(view, tracing));
    }

    /** The form's tax records, empty when it has none. */
    public static List<DynamicObject> getAllTaxDetail(IFormView view, TracingTaxEntity tracing) {
        return loadRecords(view.getPageCache().get(CACHE_KEY_TAX_RESULT));
    }

    /** Redraws the tax panel from the page cache. */
    public static void invokeRefreshTax(IFormView view) {
        view.updateView(TAX_PANEL);
    }

    /** The stored records whose ids the page-cache text lists. */
    static List<DynamicObject> loadRecords(String cache) {
        List<DynamicObject> taxRecords = new ArrayList<>();
        if (cache == null || cache.isEmpty()) {
            return taxRecords;
        }
        for (String id : cache.split(",")) {
            DynamicObject taxRecord = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(id), TradingTaxServiceHelper.RECORD_ENTITY);
            if (taxRecord != null) {
                taxRecords.add(taxRecord);
            }
        }
        return taxRecords;
    }
}
