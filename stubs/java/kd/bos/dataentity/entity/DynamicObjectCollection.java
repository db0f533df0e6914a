/*
 * Stand-in for the platform's DynamicObjectCollection: a mutable list of rows of one row type
 * (entry rows, or the flat rows of a query).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.MainEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final MainEntityType rowType;

    public DynamicObjectCollection(MainEntityType rowType) {
        this.rowType = rowType;
    }

    public MainEntityType getDynamicObjectType() {
        return rowType;
    }

    /**
     * Appends a new row with the defaults of the row type and returns it.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
