/*
 * Stand-in for the platform's EntryGridSetRowDataListener: hears values pasted into an entry grid.
 */
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {

    void entryGridSetRowData(EntryGridSetRowDataEvent e);
}
