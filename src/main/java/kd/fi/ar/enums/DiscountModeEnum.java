/*
 * The discount modes of a bill row (e_discountmode): no discount, a discount rate in percent, or a
 * fixed discount amount for the whole row.
 */
package kd.fi.ar.enums;

public enum DiscountModeEnum {

    NULL("NULL"),
    PERCENT("PERCENT"),
    TOTAL("TOTAL");

    private final String value;

    DiscountModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
