/*
 * Stand-in for the platform's EntryGrid: the grid showing an entry's rows, with its listeners and
 * the rows selected in it.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();

    private final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener listener) {
        setRowDataListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Host part: the grid binds the entry's rows; its bind listeners hear them. */
    public void bindData() {
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(getKey());
        List<RowDataEntity> bound = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            bound.add(new RowDataEntity(i));
        }
        for (EntryGridBindDataListener listener : dataBindListeners) {
            listener.entryGridBindData(new EntryGridBindDataEvent(this, bound));
        }
    }

    /**
     * Host part: values pasted into rows, by field key as (row, value) pairs. The set-row listeners
     * may take pairs out; the rest reach the model.
     */
    public void pasteValues(Map<String, List<Tuple<Integer, Object>>> values) {
        for (EntryGridSetRowDataListener listener : setRowDataListeners) {
            listener.entryGridSetRowData(new EntryGridSetRowDataEvent(this, values));
        }
        for (Map.Entry<String, List<Tuple<Integer, Object>>> field : values.entrySet()) {
            for (Tuple<Integer, Object> value : field.getValue()) {
                getView().getModel().setValue(field.getKey(), value.item2, value.item1);
            }
        }
    }

    /** Host part: clicks the hyperlink in a row; the hyperlink listeners hear it. */
    public void clickHyperLink(int rowIndex) {
        for (HyperLinkClickListener listener : hyperClickListeners) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, rowIndex));
        }
    }

    /** Host part: the rows the user selects in the grid. */
    public void selectRows(int... rows) {
        this.selectRows = rows;
    }
}
