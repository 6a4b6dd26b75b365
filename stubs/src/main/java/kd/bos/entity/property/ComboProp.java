// Stand-in for the host platform: a drop-down field that stores the value of the chosen item.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public ComboProp() {
        setPropertyType(String.class);
    }
}
