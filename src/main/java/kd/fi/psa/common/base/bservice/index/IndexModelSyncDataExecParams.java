/*
 * The request of a data fetch into an index model: the request id, the model, how the task was
 * started, the orgs and the periods (or, for a date period, a start and end date), and the texts
 * of the chosen orgs and periods for the task record. copy gives an independent copy for a worker.
 */
package kd.fi.psa.common.base.bservice.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IndexModelSyncDataExecParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private String requestId;
    private Object pkvalue;
    private String taskExecType;
    private List<Long> orgList = new ArrayList<>();
    private List<Object> periodList = new ArrayList<>();
    private String periodType;
    private Date startDate;
    private Date endDate;
    private String orgText;
    private String periodText;

    public IndexModelSyncDataExecParams copy() {
        IndexModelSyncDataExecParams copy = new IndexModelSyncDataExecParams();
        copy.requestId = requestId;
        copy.pkvalue = pkvalue;
        copy.taskExecType = taskExecType;
        copy.orgList = new ArrayList<>(orgList);
        copy.periodList = new ArrayList<>(periodList);
        copy.periodType = periodType;
        copy.startDate = startDate;
        copy.endDate = endDate;
        copy.orgText = orgText;
        copy.periodText = periodText;
        return copy;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public void setPkvalue(Object pkvalue) {
        this.pkvalue = pkvalue;
    }

    public String getTaskExecType() {
        return taskExecType;
    }

    public void setTaskExecType(String taskExecType) {
        this.taskExecType = taskExecType;
    }

    public List<Long> getOrgList() {
        return orgList;
    }

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList;
    }

    public List<Object> getPeriodList() {
        return periodList;
    }

    public void setPeriodList(List<Object> periodList) {
        this.periodList = periodList;
    }

    public String getPeriodType() {
        return periodType;
    }

    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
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
}
