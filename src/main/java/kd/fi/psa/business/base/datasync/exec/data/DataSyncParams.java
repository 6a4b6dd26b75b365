/*
 * What one extraction or summary run covers: the orgs, the periods (or a date range), the period
 * entity, and anything else a step hands on under a key of exts. getPeriodId is the run's period
 * when it covers one; getPeriodInteger is that period as the inventory balance numbers it
 * (year * 100 + period number), null when there is no such bd_period.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSyncParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Long> orgIdSet = new HashSet<>();
    private Set<Long> periodIdSet = new HashSet<>();
    private String timeType;
    private Date startDate;
    private Date endDate;
    private String periodEntityName;
    private final Map<String, Object> exts = new HashMap<>();

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet == null ? new HashSet<>() : orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet == null ? new HashSet<>() : periodIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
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

    public String getPeriodEntityName() {
        return periodEntityName;
    }

    public void setPeriodEntityName(String periodEntityName) {
        this.periodEntityName = periodEntityName;
    }

    public Map<String, Object> getExts() {
        return exts;
    }

    public Long getPeriodId() {
        return periodIdSet.isEmpty() ? null : periodIdSet.iterator().next();
    }

    public Integer getPeriodInteger() {
        Long periodId = getPeriodId();
        if (periodId == null) {
            return null;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodyear,periodnumber", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
