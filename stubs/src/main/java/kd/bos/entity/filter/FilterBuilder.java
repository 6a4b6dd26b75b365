// Stand-in for the host platform: turns a saved filter condition into a QFilter over an entity's fields.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    /** Builds the filter; rows are joined left to right with their logic (and when none is given). */
    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String cp = row.getCompareType() == null ? "=" : row.getCompareType();
            Object value = "in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp) ? row.getValue()
                    : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter filter = new QFilter(field, cp, value);
            if (qFilter == null) {
                qFilter = filter;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter = qFilter.or(filter);
            } else {
                qFilter = qFilter.and(filter);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
