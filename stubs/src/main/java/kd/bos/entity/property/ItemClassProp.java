// Stand-in for the host platform: a field that refers to a record of one of several entities; the field
// named by its type property holds which entity that is.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class ItemClassProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
