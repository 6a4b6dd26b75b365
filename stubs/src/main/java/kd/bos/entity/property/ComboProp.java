// Stand-in for the host platform: a drop-down field that stores the value of the chosen item.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private List<ValueMapItem> comboItems;

    public ComboProp() {
        setPropertyType(String.class);
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
