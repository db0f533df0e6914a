/*
 * The line-type org parameter of receivables and payables: when it is on, the bill rows take their
 * materials by line type, so the forms add no material filter of their own.
 */
package kd.fi.arapcommon.helper;

import kd.fi.ar.helper.SystemParameterHelper;

public class LineTypeHelper {

    private LineTypeHelper() {
    }

    /**
     * True when the org's stored parameter ar_linetype (ap_linetype for payables) is "true".
     */
    public static boolean getParam(long orgId, boolean isAr) {
        return "true".equals(SystemParameterHelper.getParameter(orgId, isAr ? "ar_linetype" : "ap_linetype"));
    }
}
