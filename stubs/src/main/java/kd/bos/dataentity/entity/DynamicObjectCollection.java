// Stand-in for the host platform's API (kd.bos.*): the rows of an entry (or any list of data objects).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;
    private final transient Object parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    /** Adds a new row of the row type, numbered after the last one. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.setParent(parent);
        add(row);
        if (rowType != null && rowType.getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    /** Numbers the rows 1..n again after rows were moved or deleted. */
    public void renumber() {
        for (int i = 0; i < size(); i++) {
            if (rowType != null && rowType.getProperty("seq") != null) {
                get(i).set("seq", i + 1);
            }
        }
    }
}
