/*
 * Request to register one task per organization and period pair for an analysis model.
 */
package kd.fi.psa.common.base.management.bo.param.request;

import java.util.List;

/**
 * Extends TaskParam, so a registration can carry the requestId of the run it belongs to and prints
 * as JSON through the inherited toString.
 */
public class RegisterTaskParam extends TaskParam {

    private String cloudId;

    private String appId;

    private String taskType;

    /**
     * Boxed Long, so a request that names no model leaves this null rather than zero.
     */
    private Long anaModelId;

    private Long creatorId;

    /**
     * Each pair names one organization and one period; its period id is read against the entity
     * that periodBaseData names.
     */
    private List<OrgPeriodCombBO> orgPeriodIds;

    /**
     * QueryTaskParam has a businessKey criterion of the same type, so a later query can narrow the
     * tasks by the key given here.
     */
    private String businessKey;

    private String taskExecType;

    /**
     * Free text about the business; unlike taskType and taskExecType it is not compared against
     * any enum in this class.
     */
    private String businessInfo;

    /**
     * The entity of the period ids: psa_analysisperiod, or else bd_period.
     */
    private String periodBaseData;

    /**
     * Register even though the same organizations already succeeded in the period.
     */
    private boolean force;

    /**
     * Check the request only; nothing is saved.
     */
    private boolean testRegister;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getAnaModelId() {
        return anaModelId;
    }

    public void setAnaModelId(Long anaModelId) {
        this.anaModelId = anaModelId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public List<OrgPeriodCombBO> getOrgPeriodIds() {
        return orgPeriodIds;
    }

    public void setOrgPeriodIds(List<OrgPeriodCombBO> orgPeriodIds) {
        this.orgPeriodIds = orgPeriodIds;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public String getBusinessInfo() {
        return businessInfo;
    }

    public void setBusinessInfo(String businessInfo) {
        this.businessInfo = businessInfo;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public void setPeriodBaseData(String periodBaseData) {
        this.periodBaseData = periodBaseData;
    }

    /**
     * Primitive boolean, so a request that never sets it does not force registration.
     */
    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    /**
     * Also a primitive boolean defaulting to false, so unless a caller sets it the registration is
     * saved rather than only checked.
     */
    public boolean isTestRegister() {
        return testRegister;
    }

    public void setTestRegister(boolean testRegister) {
        this.testRegister = testRegister;
    }
}
