/*
 * Stand-in for the platform's ListShowParameter: opens a list (or an F7 list) with its filter.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListShowParameter extends FormShowParameter {

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The entity whose bills the list shows. */
    private String billFormId;

    /** Opened as an F7: the rows picked go back to the opener. */
    private boolean lookUp;

    /** Rows are bill entries (one a bill entry) instead of bills. */
    private boolean entryLevel;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isEntryLevel() {
        return entryLevel;
    }

    public void setEntryLevel(boolean entryLevel) {
        this.entryLevel = entryLevel;
    }

    /**
     * Host part: the rows the list offers, read from the store through its filters: one a bill,
     * or one a bill entry when the list is entry-level.
     */
    public ListSelectedRowCollection listRows() {
        List<QFilter> filters = new ArrayList<>(listFilterParameter.getQFilters());
        if (listFilterParameter.getFilter() != null) {
            filters.add(listFilterParameter.getFilter());
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : QueryServiceHelper.query(billFormId, entryLevel ? "id,billno,entry.id" : "id,billno",
                filters.toArray(new QFilter[0]), "id")) {
            rows.add(new ListSelectedRow(row.get("id"), row.getString("billno"), entryLevel ? row.get("entry.id") : null));
        }
        return rows;
    }
}
