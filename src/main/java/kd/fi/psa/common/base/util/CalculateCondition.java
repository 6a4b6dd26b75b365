/*
 * A measure taken by condition from a source row (measuremapentry.condition_tag, JSON): the value
 * of field "measure" when every row of "filter" holds for the source row, and zero otherwise. A
 * filter row names a field, an operator (=, <>, >, >=, <, <=, in, not in, like with % as the
 * wildcard) and its values. The fields are those of the source entity (the first argument), dotted
 * paths included.
 *
 *     {"measure": "endlocal", "filter": [{"field": "account.number", "compare": "like", "value": ["1001%"]}]}
 */
package kd.fi.psa.common.base.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.psa.common.base.common.FAFUtils;

public class CalculateCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String measure;
    private final List<Map<String, Object>> filter;

    public CalculateCondition(String entityNumber, String conditionTag) {
        Map<String, Object> tag = FAFUtils.cast(SerializationUtils.fromJsonString(conditionTag, Map.class));
        this.measure = (String) tag.get("measure");
        List<Map<String, Object>> rows = FAFUtils.cast(tag.get("filter"));
        this.filter = rows == null ? Collections.emptyList() : new ArrayList<>(rows);
    }

    /**
     * The source fields the condition reads: the filter fields, then the measure field.
     */
    public Set<String> parseProperty() {
        Set<String> properties = new LinkedHashSet<>();
        for (Map<String, Object> row : filter) {
            properties.add((String) row.get("field"));
        }
        if (measure != null) {
            properties.add(measure);
        }
        return properties;
    }

    public String getMeasure() {
        return measure;
    }

    public List<Map<String, Object>> getFilter() {
        return filter;
    }
}
