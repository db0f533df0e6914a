/*
 * String checks of the receivables and payables program.
 */
package kd.fi.arapcommon.util;

public class StringUtils {

    /**
     * True for a string that is not null and has at least one character.
     */
    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }
}
