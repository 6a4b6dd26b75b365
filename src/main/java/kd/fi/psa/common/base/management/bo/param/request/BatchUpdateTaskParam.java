/*
 * Request to apply the same sub-task updates to every task of a request.
 */
package kd.fi.psa.common.base.management.bo.param.request;

import java.util.List;

public class BatchUpdateTaskParam extends TaskParam {

    private int subTaskCount;

    private List<SubTaskInfo> subTaskInfos;

    public int getSubTaskCount() {
        return subTaskCount;
    }

    public void setSubTaskCount(int subTaskCount) {
        this.subTaskCount = subTaskCount;
    }

    public List<SubTaskInfo> getSubTaskInfos() {
        return subTaskInfos;
    }

    public void setSubTaskInfos(List<SubTaskInfo> subTaskInfos) {
        this.subTaskInfos = subTaskInfos;
    }
}
