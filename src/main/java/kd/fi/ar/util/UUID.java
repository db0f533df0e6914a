/*
 * Batch numbers of the receivables program: a new unique value on each call.
 */
package kd.fi.ar.util;

public class UUID {

    /**
     * Returns a new random batch number of 32 hexadecimal digits.
     */
    public static String getBatchNumber() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
