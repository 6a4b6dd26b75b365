/*
 * The request of an AI financial report in readable form: the organization's and the period's
 * names, and the names of the benchmark and the amount unit.
 */
package kd.fi.psa.business.aireport.dto;

import java.io.Serializable;

public class RPTItemFasindexParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgName;

    private String periodName;

    private String benchmarksName;

    private String unitName;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public String getBenchmarksName() {
        return benchmarksName;
    }

    public void setBenchmarksName(String benchmarksName) {
        this.benchmarksName = benchmarksName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
