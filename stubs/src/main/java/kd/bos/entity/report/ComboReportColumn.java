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

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setComboShowStyle(int comboShowStyle) {
        this.comboShowStyle = comboShowStyle;
    }

    public void setFieldProperty(ComboProp fieldProperty) {
        this.fieldProperty = fieldProperty;
    }
}
