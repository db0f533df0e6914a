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
     * The material type codes a standard (goods) bill may carry: every code of the material's
     * materialtype field but service ("9"), which the service bill type takes on its own.
     */
    public static List<String> getMaterialTypes() {
        return Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8");
    }
}
