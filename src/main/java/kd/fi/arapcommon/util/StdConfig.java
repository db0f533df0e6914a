/*
 * Standard configuration of the receivables and payables program: switches kept as stored rows
 * (key, value) of the entity arap_stdconfig. A key with no stored row has no value.
 */
package kd.fi.arapcommon.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StdConfig {

    /** Entity whose rows hold the configuration. */
    private static final String ENTITY = "arap_stdconfig";

    /** Key of the switch that hides the old report menus. */
    private static final String HIDE_OLD_REPORT_MENUS = "isHideOldReportMenus";

    /**
     * Reads the values of the given keys; a key with no stored row is absent from the map.
     */
    public static Map<String, String> getBatch(String[] keys) {
        Map<String, String> values = new HashMap<>(keys.length);
        QFilter filter = new QFilter("key", "in", Arrays.asList(keys));
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "key, value", new QFilter[] { filter });
        for (DynamicObject row : rows) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }

    /**
     * Reads the value of one key, null when it is not stored.
     */
    public static String get(String key) {
        return getBatch(new String[] { key }).get(key);
    }

    /**
     * True when the stored value of isHideOldReportMenus is "true".
     */
    public static boolean isHideOldReportMenus() {
        return "true".equals(get(HIDE_OLD_REPORT_MENUS));
    }
}
