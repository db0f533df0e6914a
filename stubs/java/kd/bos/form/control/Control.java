/*
 * Stand-in for the platform's Control: a control of a form, known by its key.
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class Control {

    private final String key;

    private IFormView view;

    private LocaleString caption;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** Host part: the view that holds the control. */
    public void setView(IFormView view) {
        this.view = view;
    }
}
