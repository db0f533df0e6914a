/*
 * Quotation (direct or indirect exchange-rate quoting) of a bill. The revenue confirmation form only
 * creates it; the form converts local amounts itself by the bill's quotation field.
 */
package kd.fi.arapcommon.helper;

public class QuotationHelper {
}
