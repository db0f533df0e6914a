/*
 * The discount modes of a bill row (e_discountmode) that the forms test for: a discount rate in
 * percent, or a fixed discount amount for the whole row.
 */
package kd.fi.ar.enums;

public enum DiscountModeEnum {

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
