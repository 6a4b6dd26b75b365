// Stand-in for the host platform: a drop-down field; its column holds the chosen item's value.
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<String> {
    private static final long serialVersionUID = 1L;
    private List<ComboItem> items = new ArrayList<>();

    @Override
    public String getFieldType() {
        return "combo";
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
