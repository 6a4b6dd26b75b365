/*
 * Request bean for agent index attribution analysis, carrying the attribution type, three top-N
 * display limits and the list of per-index parameter groups. The limit getters substitute defaults
 * when a limit is unset, so callers always receive a non-null Integer.
 */
package kd.fi.psa.business.base.fas.service.dto;

import java.util.List;

import kd.fi.psa.common.base.enums.AttributionTypeEnum;

public class AnalysisAgentIndexParam {

    /**
     * Raw type string kept alongside attributionTypeEnum. The two are set independently, and
     * nothing here keeps them consistent.
     */
    private String attributionType;
    private AttributionTypeEnum attributionTypeEnum; // 归因类型
    private Integer dimTopN; // 影响指标展示的维度数量
    private Integer dimValueTopN; // 影响指标维度针对某维度按照影响展示的维度值数量
    private Integer dimValueAbsTopN; // 影响指标维度针对某维度按照影响展示的维度值数量
    private List<AgentIndexParamGroup> paramGroups;

    public String getAttributionType() {
        return attributionType;
    }

    public void setAttributionType(String attributionType) {
        this.attributionType = attributionType;
    }

    public AttributionTypeEnum getAttributionTypeEnum() {
        return attributionTypeEnum;
    }

    public void setAttributionTypeEnum(AttributionTypeEnum attributionTypeEnum) {
        this.attributionTypeEnum = attributionTypeEnum;
    }

    public Integer getDimTopN() {
        // An unset value means 3. An explicit 0 or negative value is returned as given.
        if (dimTopN == null) {
            return 3;
        }
        return dimTopN;
    }

    public void setDimTopN(Integer dimTopN ) {
        this.dimTopN = dimTopN;
    }

    public Integer getDimValueTopN() {
        if (dimValueTopN == null) {
            return 3;
        }
        return dimValueTopN;
    }

    public void setDimValueTopN(Integer dimValueTopN) {
        this.dimValueTopN = dimValueTopN;
    }

    public Integer getDimValueAbsTopN() {
        // Defaults to 100, unlike the other two limits, which default to 3.
        if (dimValueAbsTopN == null) {
            return 100;
        }
        return dimValueAbsTopN;
    }

    public void setDimValueAbsTopN(Integer dimValueAbsTopN) {
        this.dimValueAbsTopN = dimValueAbsTopN;
    }

    public List<AgentIndexParamGroup> getParamGroups() {
        return paramGroups;
    }

    public void setParamGroups(List<AgentIndexParamGroup> paramGroups) {
        this.paramGroups = paramGroups;
    }
}
