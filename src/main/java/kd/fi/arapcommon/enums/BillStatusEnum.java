/*
 * Status of a bill: saved, submitted or audited, with the code stored in its status field.
 */
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    private BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
