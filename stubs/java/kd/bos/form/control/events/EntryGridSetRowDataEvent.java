/*
 * Stand-in for the platform's EntryGridSetRowDataEvent: values pasted into an entry grid, by field
 * key, each a (row index, value) pair; removing a pair rejects that value.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

public class EntryGridSetRowDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<Tuple<Integer, Object>>> values;

    public EntryGridSetRowDataEvent(Object source, Map<String, List<Tuple<Integer, Object>>> values) {
        super(source);
        this.values = values;
    }

    public Map<String, List<Tuple<Integer, Object>>> getValues() {
        return values;
    }
}
