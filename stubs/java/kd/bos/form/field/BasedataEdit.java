/*
 * Stand-in for the platform's BasedataEdit: a field that references base data, picked from an F7
 * list whose before-select listeners may filter it.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Host part: opens the F7 list of the given entity, running the before-select listeners on its show parameter. */
    public ListShowParameter showF7(String formId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(new BeforeF7SelectEvent(this, parameter));
        }
        return parameter;
    }
}
