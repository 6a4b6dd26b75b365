// Stand-in for the host platform: a property of a referenced record that a reference field shows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public RefProp(String name) {
        setName(name);
    }
}
