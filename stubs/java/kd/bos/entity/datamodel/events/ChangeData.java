/*
 * Stand-in for the platform's ChangeData: one changed value of a field, with its row, the value
 * before and the value after.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final int rowIndex;

    private final Object oldValue;

    private final Object newValue;

    private final DynamicObject dataEntity;

    public ChangeData(int rowIndex, Object oldValue, Object newValue, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.dataEntity = dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** The bill or entry row that holds the field. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
