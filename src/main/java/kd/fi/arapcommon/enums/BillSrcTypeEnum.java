/*
 * Where a receivable bill comes from, as stored in its billsrctype field: entered by hand, or made
 * by verification.
 */
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {

    MANUAL("MANUAL"),
    VERIFY("VERIFY");

    private final String value;

    BillSrcTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
