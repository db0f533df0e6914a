/*
 * Stand-in for the platform's BillView: the view of an open bill (the source of its binding
 * events). Opening, posting values, operations and the rest are those of FormView.
 */
package kd.bos.mvc.bill;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(String formId, AbstractFormPlugin... plugins) {
        super(new BillShowParameter(), formId, plugins);
    }
}
