/*
 * The request of a data fetch for an analysis model: the orgs, and either periods (time type
 * period) or a date range (time type date), the model's org and period dimension numbers and
 * period entity, and what the task manager and task arrangement sent along (task id, execution
 * type, texts of the chosen orgs and periods, the node log and batch of an arranged task). The
 * current org and period name the pair a worker is running.
 */
package kd.fi.psa.common.base.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * Values come in two ways. The constructor fills the request's orgs, time and dimension fields,
 * and setters fill the task manager's fields and the current pair afterwards, so those stay null
 * or false until a caller sets them.
 */
public class DataExtractingDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The eight fields up to periodDimNumber have no setters, so only the constructor assigns
     * them.
     */
    private Set<Long> orgIdSet;
    private String timeType;
    private Date startDate;
    private Date endDate;
    private String periodEntityName;
    /**
     * Both getPeriodIdSet and getPeriodIds return this same set.
     */
    private Set<Long> periodIdSet;
    private String orgDimNumber;
    private String periodDimNumber;

    private Long taskId;
    private boolean registerTask;
    private String taskExecType;
    private String orgText;
    private String periodText;
    /**
     * Like registerTask, this field is false unless setForce is called.
     */
    private boolean force;
    private String periodBaseData;
    private Long nodeLogId;
    private String batchNo;

    /**
     * These two fields stay null until a worker names the org and period it is running. Their
     * setters return this, so one call chain can set both.
     */
    private Long currentOrgId;
    private Long currentPeriodId;

    /**
     * The sets are stored as given, not copied, so later changes the caller makes to them show
     * through this object.
     */
    public DataExtractingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodEntityName,
                             Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        this.orgIdSet = orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodEntityName = periodEntityName;
        this.periodIdSet = periodIdSet;
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPeriodEntityName() {
        return periodEntityName;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    /**
     * Returns the same set as getPeriodIdSet. The two getters are interchangeable.
     */
    public Set<Long> getPeriodIds() {
        return periodIdSet;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public boolean isRegisterTask() {
        return registerTask;
    }

    public void setRegisterTask(boolean registerTask) {
        this.registerTask = registerTask;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public String getOrgText() {
        return orgText;
    }

    public void setOrgText(String orgText) {
        this.orgText = orgText;
    }

    public String getPeriodText() {
        return periodText;
    }

    public void setPeriodText(String periodText) {
        this.periodText = periodText;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public void setPeriodBaseData(String periodBaseData) {
        this.periodBaseData = periodBaseData;
    }

    public Long getNodeLogId() {
        return nodeLogId;
    }

    public void setNodeLogId(Long nodeLogId) {
        this.nodeLogId = nodeLogId;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public Long getCurrentOrgId() {
        return currentOrgId;
    }

    /**
     * Returning this lets calls chain, for example
     * dto.setCurrentOrgId(org).setCurrentPeriodId(period) on one line.
     */
    public DataExtractingDTO setCurrentOrgId(Long currentOrgId) {
        this.currentOrgId = currentOrgId;
        return this;
    }

    public Long getCurrentPeriodId() {
        return currentPeriodId;
    }

    /**
     * Returns this, like setCurrentOrgId, so the pair can be set in one chain.
     */
    public DataExtractingDTO setCurrentPeriodId(Long currentPeriodId) {
        this.currentPeriodId = currentPeriodId;
        return this;
    }
}
