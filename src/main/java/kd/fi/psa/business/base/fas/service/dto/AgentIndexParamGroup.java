/*
 * Mutable parameter bean for one agent index in an attribution request, holding both
 * caller-supplied inputs and values resolved later during processing. The upper fields are the
 * inputs: index ids, analysis dimension numbers, org and period id lists, dimension filter groups
 * and agent index dimensions. The lower fields are resolved FAFIndex objects and dimension maps
 * that other code fills in through the setters. No field has a default, so every getter returns
 * null until its setter is called, and lists and maps are stored by reference, not copied.
 */
package kd.fi.psa.business.base.fas.service.dto;

import java.util.List;
import java.util.Map;

import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.model.AttributionDimension;

public class AgentIndexParamGroup {

    // 入参
    private Long agentIndexId;
    private Long fasIndexId;
    private Long budgetIndexId;
    private List<String> analysisDimNumbers;
    private List<Long> orgIds;
    private List<Long> periodIds;
    /**
     * Each entry holds a dimension number, a compare string and the values for that dimension, as
     * defined by DimensionGroup.
     */
    private List<DimensionGroup> dimGroups;
    private Map<String, AttributionDimension> agentIndexDimensions;

    // 内部
    private FAFIndex fasIndex;
    /**
     * Set only through setBudgetFasIndex. Nothing here derives it from budgetIndexId, so the two
     * can disagree if a caller sets one without the other.
     */
    private FAFIndex budgetFasIndex;
    private Map<String, AttributionDimension> analysisDims;
    /**
     * orgDimension and periodDimension are single dimensions kept apart from the analysisDims map,
     * and each holds whatever a caller last set.
     */
    private AttributionDimension orgDimension;
    private AttributionDimension periodDimension;

    public Long getAgentIndexId() {
        return agentIndexId;
    }

    public void setAgentIndexId(Long agentIndexId) {
        this.agentIndexId = agentIndexId;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getBudgetIndexId() {
        return budgetIndexId;
    }

    public void setBudgetIndexId(Long budgetIndexId) {
        this.budgetIndexId = budgetIndexId;
    }

    public List<String> getAnalysisDimNumbers() {
        return analysisDimNumbers;
    }

    public void setAnalysisDimNumbers(List<String> analysisDimNumbers) {
        this.analysisDimNumbers = analysisDimNumbers;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<DimensionGroup> getDimGroups() {
        return dimGroups;
    }

    public void setDimGroups(List<DimensionGroup> dimGroups) {
        this.dimGroups = dimGroups;
    }

    public Map<String, AttributionDimension> getAgentIndexDimensions() {
        return agentIndexDimensions;
    }

    public void setAgentIndexDimensions(Map<String, AttributionDimension> agentIndexDimensions) {
        this.agentIndexDimensions = agentIndexDimensions;
    }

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

    public Map<String, AttributionDimension> getAnalysisDims() {
        return analysisDims;
    }

    public void setAnalysisDims(Map<String, AttributionDimension> analysisDims) {
        this.analysisDims = analysisDims;
    }

    public AttributionDimension getOrgDimension() {
        return orgDimension;
    }

    public void setOrgDimension(AttributionDimension orgDimension) {
        this.orgDimension = orgDimension;
    }

    public AttributionDimension getPeriodDimension() {
        return periodDimension;
    }

    public void setPeriodDimension(AttributionDimension periodDimension) {
        this.periodDimension = periodDimension;
    }
}
