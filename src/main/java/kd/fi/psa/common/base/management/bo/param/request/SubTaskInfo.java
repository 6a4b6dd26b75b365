/*
 * The new state of one sub-task of a task; the index (from 1) is the sub-task's row number.
 */
package kd.fi.psa.common.base.management.bo.param.request;

/**
 * UpdateTaskParam and BatchUpdateTaskParam both hold these in lists, one element for each sub-task
 * whose state changes.
 */
public class SubTaskInfo {

    /**
     * Primitive int, so an index that is never set is 0, one below the first row number 1.
     */
    private int subTaskIndex;

    private String subTaskName;

    /**
     * Holds a SubTaskStatusEnum code as a string, "0" to "3"; getEnumByCode turns it into the enum
     * and throws KDBizException for any other value.
     */
    private String subTaskStatus;

    private String uuid;

    /**
     * Id of the job that runs the sub-task.
     */
    private String jobId;

    /**
     * Free text about the sub-task, sent alongside its status.
     */
    private String subTaskComment;

    public int getSubTaskIndex() {
        return subTaskIndex;
    }

    public void setSubTaskIndex(int subTaskIndex) {
        this.subTaskIndex = subTaskIndex;
    }

    public String getSubTaskName() {
        return subTaskName;
    }

    public void setSubTaskName(String subTaskName) {
        this.subTaskName = subTaskName;
    }

    public String getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(String subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getSubTaskComment() {
        return subTaskComment;
    }

    public void setSubTaskComment(String subTaskComment) {
        this.subTaskComment = subTaskComment;
    }
}
