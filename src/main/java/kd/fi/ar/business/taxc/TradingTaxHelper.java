/*
 * Tells whether trading tax is on for the bill of an open form: the AR parameter of the bill's
 * org, read once and kept in the page cache as "true"/"false".
 */
package kd.fi.ar.business.taxc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.fi.ar.helper.SystemParameterHelper;

public class TradingTaxHelper {

    /** Page-cache key of the flag; the form plug-ins clear it when a new bill is created. */
    private static final String CACHE_KEY_ENABLE_TRADING_TAX = "EnableTradingTax";

    /** AR org parameter that switches trading tax on ("true") for the org's bills. */
    private static final String PARAM_ENABLE_TRADING_TAX = "ar_enabletradingtax";

    private TradingTaxHelper() {
    }

    /**
     * On when the bill's org has its parameter set to "true"; a bill without an org, or an org
     * without the parameter, has it off.
     */
    public static boolean isEnableTradingTax(IFormView view) {
        PageCache pageCache = view.getPageCache();
        String value = pageCache.get(CACHE_KEY_ENABLE_TRADING_TAX);
        if (value == null) {
            DynamicObject org = (DynamicObject) view.getModel().getValue("org");
            boolean enable = org != null
                    && Boolean.parseBoolean(SystemParameterHelper.getParameter(org.getLong("id"), PARAM_ENABLE_TRADING_TAX));
            value = String.valueOf(enable);
            pageCache.put(CACHE_KEY_ENABLE_TRADING_TAX, value);
        }
        return Boolean.parseBoolean(value);
    }
}
