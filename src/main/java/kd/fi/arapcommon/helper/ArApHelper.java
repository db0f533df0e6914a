/*
 * Shared receivable/payable lookups. The AR org parameters are the stored rows that
 * SystemParameterHelper reads, so both give the same value.
 */
package kd.fi.arapcommon.helper;

import kd.fi.ar.helper.SystemParameterHelper;

public class ArApHelper {

    /**
     * Returns the org's AR parameter (for example "ar_003") as an int.
     */
    public static int getArParam(long orgId, String key) {
        return SystemParameterHelper.getParameterInteger(orgId, key);
    }
}
