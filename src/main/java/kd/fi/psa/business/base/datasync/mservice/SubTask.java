/*
 * Carries one sub-task's position, description and payload, along with the registration state
 * shared with the task service. The fields register, requestId and subTaskCount start at false, an
 * empty string and 2. They are meant to be adjusted before the first sub-task registers. The org
 * and period values identify the organisation and period the sub-task works on.
 */
package kd.fi.psa.business.base.datasync.mservice;

import kd.fi.psa.common.base.common.FAFUtils;

/**
 * @description: 定义一个子任务的信息
 */
public class SubTask {

    /**
     * Fixed at construction, together with taskInfo; these are the only immutable fields.
     */
    private final int index;

    private final String taskInfo;

    /**
     * 是否已经注册 任务ID
     */
    private boolean register = false;

    /**
     * 请求唯一ID，由应用中心生成
     */
    private Object requestId = "";

    /**
     * 任务总数量，第一个子任务默认必须设置这个值，否则默认任务数量为2
     * 该值在第一个子任务register方法前设置即可
     */
    private int subTaskCount = 2;

    private Long org;

    private Long period;

    /**
     * Untyped payload. getData returns it as whatever type the caller assigns it to.
     */
    private Object data;

    public SubTask(int index, String taskInfo) {
        this.index = index;
        this.taskInfo = taskInfo;
    }

    public int getIndex() {
        return index;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    /**
     * The result type is inferred from the call site, so callers must know what setData stored.
     */
    public <T> T getData() {
        return FAFUtils.cast(data);
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isRegister() {
        return register;
    }

    public void setRegister(boolean isregister) {
        this.register = isregister;
    }

    public Object getRequestId() {
        return requestId;
    }

    public void setRequestId(Object requestId) {
        this.requestId = requestId;
    }

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }
}
