// Stand-in for the host platform: a flexible (auxiliary item) field; its flex type tells which kind of
// auxiliary values it holds.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class FlexProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private int flexTypeId;

    public int getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(int flexTypeId) {
        this.flexTypeId = flexTypeId;
    }
}
