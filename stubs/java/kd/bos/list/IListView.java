/*
 * Stand-in for the platform's IListView: the view of an open list.
 */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** Reads the list's rows again. */
    void refresh();
}
