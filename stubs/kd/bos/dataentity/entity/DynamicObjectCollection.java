// Stand-in for the platform's entry row collection.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType itemType;
    private int cleanMark;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }

    // internal: the rows as stored; isTouched tells whether rows were added, removed or changed since
    public void markClean() {
        cleanMark = modCount;
    }

    public boolean isTouched() {
        return cleanMark != modCount || stream().anyMatch(r -> r.isNew() || !r.getChanged().isEmpty());
    }
}
