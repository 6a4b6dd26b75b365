// Stand-in for the host platform: a report column of a combo field with its items.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

public class ComboReportColumn extends ReportColumn {
    private static final long serialVersionUID = 1L;
    private List<ValueMapItem> comboItems;
    private ComboProp fieldProperty;
    private int comboShowStyle;

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public int getComboShowStyle() {
        return comboShowStyle;
    }

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public ComboProp getFieldProperty() {
        return fieldProperty;
    }

    public void setFieldProperty(ComboProp fieldProperty) {
        this.fieldProperty = fieldProperty;
    }
}
