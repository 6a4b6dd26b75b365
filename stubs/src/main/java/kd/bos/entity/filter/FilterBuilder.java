// Stand-in for the host platform: builds a QFilter from a filter condition over an entity; each row
// is "field operator value" ("in" takes the value list), joined to the rows before by "or" or "and".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter(boolean ignoreEmpty) {
        qFilter = null;
        if (filterCondition == null) {
            return;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (ignoreEmpty && row.getValue().isEmpty()) {
                continue;
            }
            String op = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = "in".equalsIgnoreCase(op) || "not in".equalsIgnoreCase(op)
                    ? new ArrayList<>(row.getValue()) : row.getValue().get(0);
            QFilter filter = new QFilter(row.getFieldName(), op, value);
            if (qFilter == null) {
                qFilter = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
