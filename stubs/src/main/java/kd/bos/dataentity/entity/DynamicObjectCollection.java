// Stand-in for the host platform: the rows of an entry (or a query result), typed and owned by a
// parent object. Rows read from the database are remembered by key, so that a save deletes just the
// rows removed since.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private transient DynamicObject parent;
    private Set<Object> storedKeys;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    /** The keys of the rows as last read from, or written to, the database; null before that. */
    public Set<Object> getStoredKeys() {
        return storedKeys;
    }

    public void setStoredKeys(Set<Object> storedKeys) {
        this.storedKeys = storedKeys;
    }

    /** Creates a row of the collection's type and appends it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
