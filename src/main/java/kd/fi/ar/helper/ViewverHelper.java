/*
 * Shows the write-off (verification) relations of a receivable bill: the list of the stored
 * verification records (ar_verifyrecord) that name the bill.
 */
package kd.fi.ar.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ViewverHelper {

    private ViewverHelper() {
    }

    /**
     * Opens the verification record list filtered to this bill.
     *
     * @param isAp true for a payable bill, whose records are ap_verifyrecord
     */
    public static void itemClick(ItemClickEvent evt, IDataModel model, IFormView view, boolean isAp) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(isAp ? "ap_verifyrecord" : "ar_verifyrecord");
        QFilter filter = new QFilter("billentity", "=", model.getDataEntityType().getName());
        filter.and(new QFilter("billid", "=", model.getDataEntity().getPkValue()));
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setCustomParam("itemkey", evt.getItemKey());
        view.showForm(parameter);
    }
}
