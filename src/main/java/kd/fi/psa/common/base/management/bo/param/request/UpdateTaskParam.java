/*
 * Request to update sub-tasks of one task, named by its id or by request, organization and period.
 */
package kd.fi.psa.common.base.management.bo.param.request;

import java.util.List;

public class UpdateTaskParam extends TaskParam {

    private Long taskId;

    private Long orgId;

    private Long periodId;

    private int subTaskCount;

    /**
     * Rows fetched by a sync task; 0 leaves the task's count as it is.
     */
    private int fetchCount;

    private List<SubTaskInfo> subTaskInfos;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public int getFetchCount() {
        return fetchCount;
    }

    public void setFetchCount(int fetchCount) {
        this.fetchCount = fetchCount;
    }

    public List<SubTaskInfo> getSubTaskInfos() {
        return subTaskInfos;
    }

    public void setSubTaskInfos(List<SubTaskInfo> subTaskInfos) {
        this.subTaskInfos = subTaskInfos;
    }
}
