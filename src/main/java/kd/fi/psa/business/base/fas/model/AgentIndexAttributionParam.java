/*
 * One attribution run: the index analysed and, for a budget attribution, its budget index; the
 * dimensions whose values are to explain the difference; and the fixed value of each filtering
 * dimension (org, period and the chosen dimension values), by dimension number.
 */
package kd.fi.psa.business.base.fas.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.enums.AttributionTypeEnum;

public class AgentIndexAttributionParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient FAFIndex fasIndex;
    private transient FAFIndex budgetFasIndex;
    private AttributionTypeEnum attributionType;
    private Map<String, AttributionDimension> analysisDims = new HashMap<>();
    private final Map<String, AttributionDimValue> dimFilterValues = new LinkedHashMap<>();

    public FAFIndex getFasIndex() {
        return fasIndex;
    }

    public void setFasIndex(FAFIndex fasIndex) {
        this.fasIndex = fasIndex;
    }

    public FAFIndex getBudgetFasIndex() {
        return budgetFasIndex;
    }

    public void setBudgetFasIndex(FAFIndex budgetFasIndex) {
        this.budgetFasIndex = budgetFasIndex;
    }

    public AttributionTypeEnum getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(AttributionTypeEnum attributionType) {
        this.attributionType = attributionType;
    }

    public Map<String, AttributionDimension> getAnalysisDims() {
        return analysisDims;
    }

    public void setAnalysisDims(Map<String, AttributionDimension> analysisDims) {
        this.analysisDims = analysisDims;
    }

    public void putDimFilterValue(String dimNumber, AttributionDimValue value) {
        dimFilterValues.put(dimNumber, value);
    }

    public void putAllDimFilterValue(Map<String, AttributionDimValue> values) {
        dimFilterValues.putAll(values);
    }

    public Map<String, AttributionDimValue> getDimFilterValues() {
        return dimFilterValues;
    }
}
