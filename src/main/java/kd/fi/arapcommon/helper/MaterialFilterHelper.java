/*
 * Material filters of the receivable bills.
 */
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.List;

public class MaterialFilterHelper {

    private MaterialFilterHelper() {
    }

    /**
     * The material types a standard (goods) bill may carry: every type but service ("9").
     * The codes are those of the material type field: 1 goods, 2 assets, 3 costs, 4 others,
     * 5 fictitious, 6 class, 7 configured, 8 semi-finished.
     */
    public static List<String> getMaterialTypes() {
        return Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8");
    }
}
