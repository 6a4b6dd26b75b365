/*
 * One organization and period pair that a task is registered for or looked up by.
 */
package kd.fi.psa.common.base.management.bo.param.request;

public class OrgPeriodCombBO {

    private Long orgId;

    private Long periodId;

    public OrgPeriodCombBO() {
    }

    public static OrgPeriodCombBO of(Long orgId, Long periodId) {
        OrgPeriodCombBO orgPeriodCombBO = new OrgPeriodCombBO();
        orgPeriodCombBO.setOrgId(orgId);
        orgPeriodCombBO.setPeriodId(periodId);
        return orgPeriodCombBO;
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
}
