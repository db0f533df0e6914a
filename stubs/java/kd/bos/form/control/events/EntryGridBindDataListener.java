/*
 * Stand-in for the platform's EntryGridBindDataListener: hears each bind of an entry grid.
 */
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {

    void entryGridBindData(EntryGridBindDataEvent e);
}
