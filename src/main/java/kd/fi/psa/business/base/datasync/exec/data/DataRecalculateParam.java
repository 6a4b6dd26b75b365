/*
 * What a recalculation of an analysis model's calculated measures covers: one period and a set of
 * orgs.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DataRecalculateParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long periodId;
    private Set<Long> orgIdSet = new HashSet<>();

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }
}
