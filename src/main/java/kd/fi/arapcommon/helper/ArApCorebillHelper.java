/*
 * The core bill of a receivable row: picked from the F7 list of the row's core bill type, its
 * number and entry sequence are written to the row.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ArApCorebillHelper {

    private ArApCorebillHelper() {
    }

    /**
     * Opens the F7 list of the core bill type; its close comes back to the plug-in under the
     * action id coreBill. Without a core bill type there is nothing to pick from.
     */
    public static void showCoreBillF7(String coreBillType, IFormView view, String pluginName) {
        if (coreBillType == null || coreBillType.isEmpty()) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(coreBillType);
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "coreBill"));
        view.showForm(parameter);
    }

    /**
     * Writes the picked core bill's number and the sequence (1-based) of the picked entry row into
     * the current row. A closed F7 with nothing picked changes nothing.
     */
    public static void closeCoreBillF7(IDataModel model, String entryKey, Object returnData) {
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        ListSelectedRow selected = ((ListSelectedRowCollection) returnData).get(0);
        int row = model.getEntryCurrentRowIndex(entryKey);
        model.setValue("e_corebillno", selected.getBillNo(), row);
        DynamicObject coreBill = BusinessDataServiceHelper.loadSingleFromCache(selected.getPrimaryKeyValue(),
            (String) model.getValue("e_corebilltype", row));
        if (coreBill == null) {
            return;
        }
        for (String coreEntryKey : coreBill.getDataEntityType().getEntryKeys()) {
            DynamicObjectCollection coreRows = coreBill.getDynamicObjectCollection(coreEntryKey);
            for (int i = 0; i < coreRows.size(); i++) {
                if (coreRows.get(i).getPkValue().equals(selected.getEntryPrimaryKeyValue())) {
                    model.setValue("e_corebillentryseq", i + 1, row);
                }
            }
        }
    }
}
