/*
 * Criteria of a task query; every criterion that is set narrows the result.
 */
package kd.fi.psa.common.base.management.bo.param.request;

import java.util.List;

/**
 * These criteria sit beside the requestId inherited from TaskParam, and the inherited toString
 * prints all of them as JSON.
 */
public class QueryTaskParam extends TaskParam {

    /**
     * The boxed Long and the lists start as null, so an unset criterion can be told apart from
     * zero or from an empty list.
     */
    private Long modelId;

    private List<Long> taskIds;

    /**
     * Each element keeps one organization id and one period id together, so a query can name exact
     * pairs instead of crossing every organization with every period.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;

    private List<String> taskStatuses;

    private String businessKey;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getTaskIds() {
        return taskIds;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public List<String> getTaskStatuses() {
        return taskStatuses;
    }

    public void setTaskStatuses(List<String> taskStatuses) {
        this.taskStatuses = taskStatuses;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }
}
