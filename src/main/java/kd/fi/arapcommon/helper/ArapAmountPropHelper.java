/*
 * Reads the old value of an amount field from a change event as a BigDecimal, so that header
 * totals can subtract it: an empty cell counts as zero.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

public class ArapAmountPropHelper {

    private ArapAmountPropHelper() {
    }

    public static BigDecimal handleAmountOldValue(Object oldValue) {
        if (oldValue == null || "".equals(oldValue)) {
            return BigDecimal.ZERO;
        }
        if (oldValue instanceof BigDecimal) {
            return (BigDecimal) oldValue;
        }
        return new BigDecimal(oldValue.toString());
    }
}
