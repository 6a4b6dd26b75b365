/*
 * Request parameters for the report: indicator ids, organization id, period id, the benchmark mode
 * string and the unit divisor. RPTItemFasindexResult validates every field, and the item DTOs read
 * periodId, benchmarks and unitDivide in their calculate methods. Both ids are primitive longs, so
 * an unset id reads as 0, which the validation rejects.
 */
package kd.fi.psa.business.aireport.dto;

import java.io.Serializable;
import java.util.List;

public class RPTItemFasindexParam implements Serializable {

    private static final long serialVersionUID = 6593082540056059225L;

    /**
     * 指标Ids
     */
    private List<Long> fasindexIds;

    /**
     * 组织Id
     */
    private long orgId;

    /**
     * 当期Id
     */
    private long periodId;

    /**
     * 比较基准
     */
    private String benchmarks;

    /**
     * 单位除数
     */
    private int unitDivide;

    public List<Long> getFasindexIds() {
        return fasindexIds;
    }

    public void setFasindexIds(List<Long> fasindexIds) {
        this.fasindexIds = fasindexIds;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getBenchmarks() {
        return benchmarks;
    }

    public void setBenchmarks(String benchmarks) {
        this.benchmarks = benchmarks;
    }

    /**
     * This value is passed to AIReportHelper.getAmountByUnit for every display amount. It must
     * match an RPTItemUnitEnum value to pass validation.
     */
    public int getUnitDivide() {
        return unitDivide;
    }

    public void setUnitDivide(int unitDivide) {
        this.unitDivide = unitDivide;
    }
}
