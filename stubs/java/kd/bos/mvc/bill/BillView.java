/*
 * Stand-in for the platform's BillView: the view of an open bill (the source of its binding
 * events). Opening, posting values, operations and the rest are those of FormView.
 */
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(BillShowParameter showParameter, AbstractFormPlugin... plugins) {
        super(showParameter, plugins);
    }

    public BillView(String formId, AbstractFormPlugin... plugins) {
        this(parameter(formId), plugins);
    }

    private static BillShowParameter parameter(String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }
}
