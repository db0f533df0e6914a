/*
 * Stand-in for the platform's ListSelectedRow: a row picked in a list, by pk and bill number (and
 * the entry pk when the list shows bill entries).
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private final String billNo;

    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue, String billNo) {
        this(primaryKeyValue, billNo, null);
    }

    public ListSelectedRow(Object primaryKeyValue, String billNo, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.billNo = billNo;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }
}
