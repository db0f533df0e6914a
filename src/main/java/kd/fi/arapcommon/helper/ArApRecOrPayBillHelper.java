/*
 * Picking receipts (cas_recbill) or received bills (ar_receivedbill) for a receivable bill's
 * pre-entry grid: opens the bill list as an F7 and writes the chosen bills back into the grid.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApRecOrPayBillHelper {

    /** Action id of the picker's close callback. */
    private static final String ACTION_ID = "recOrPayBill";

    /**
     * Opens the list of billType as an F7 limited by the filter. With billLevel the
     * user picks whole bills, otherwise single bill entries. Closing it calls back the plug-in
     * named pluginName with the action id "recOrPayBill" and the chosen rows.
     */
    public static void showRecOrPayBillF7(String billType, IFormView view, String pluginName, QFilter filter, boolean billLevel) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billType);
        parameter.setLookUp(true);
        parameter.setEntryLevel(!billLevel);
        parameter.getListFilterParameter().setFilter(filter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, ACTION_ID));
        view.showForm(parameter);
    }

    /**
     * Writes the chosen bills into the entry: the current row takes the first one when it points
     * at no bill yet, the others get new rows of the current row's bill type. Each row gets the
     * bill id (y_billid) and, when the rows are per bill entry ("ispreentry"), the entry id
     * (y_billentryid); its settle amount stays 0. With a dimension filter, only chosen bills or
     * entries that still match it are written. Nothing happens when the picker was cancelled.
     */
    public static void closeRecOrPayBillF7(IDataModel model, String entryKey, Object returnData, QFilter dimFilter) {
        if (!(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        boolean entryLevel = (Boolean) model.getValue("ispreentry");
        int rowIndex = model.getEntryCurrentRowIndex(entryKey);
        String billType = (String) model.getValue("y_billtype", rowIndex);
        Set<Long> matched = dimFilter == null ? null : queryMatched(billType, selectedRows, entryLevel, dimFilter);
        Object currentBillId = model.getValue("y_billid", rowIndex);
        boolean currentFree = currentBillId == null || ((Long) currentBillId) == 0L;
        for (ListSelectedRow selected : selectedRows) {
            Long key = toLong(entryLevel ? selected.getEntryPrimaryKeyValue() : selected.getPrimaryKeyValue());
            if (matched != null && !matched.contains(key)) {
                continue;
            }
            if (!currentFree) {
                model.createNewEntryRow(entryKey);
                rowIndex = model.getEntryRowCount(entryKey) - 1;
                model.setValue("y_billtype", billType, rowIndex);
            }
            currentFree = false;
            model.setValue("y_billid", toLong(selected.getPrimaryKeyValue()), rowIndex);
            if (entryLevel) {
                model.setValue("y_billentryid", key, rowIndex);
            }
        }
    }

    private static Set<Long> queryMatched(String billType, ListSelectedRowCollection selectedRows, boolean entryLevel, QFilter dimFilter) {
        String idField = entryLevel ? "entry.id" : "id";
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow selected : selectedRows) {
            ids.add(toLong(entryLevel ? selected.getEntryPrimaryKeyValue() : selected.getPrimaryKeyValue()));
        }
        Set<Long> matched = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(billType, idField,
                new QFilter[] {new QFilter(idField, "in", ids), dimFilter})) {
            matched.add(row.getLong(idField));
        }
        return matched;
    }

    private static Long toLong(Object pk) {
        return Long.valueOf(String.valueOf(pk));
    }
}
