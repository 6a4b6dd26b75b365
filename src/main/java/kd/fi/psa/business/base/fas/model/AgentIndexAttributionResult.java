/*
 * The outcome of one attribution run: a result code and message, and on success the index value
 * of the base (budget or earlier period) and of the current period, the dimensions ranked by
 * influence and the details of each dimension value.
 */
package kd.fi.psa.business.base.fas.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.psa.common.base.enums.AttributionResultCode;

public class AgentIndexAttributionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private AttributionResultCode resultCode;
    private String resultMsg;
    private BigDecimal baseIndexValue;
    private BigDecimal currentIndexValue;
    private List<DimensionDetailResult> dimensionDetailResults = new ArrayList<>();
    private List<DimensionInfluence> dimensionInfluences = new ArrayList<>();

    public AttributionResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(AttributionResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public BigDecimal getBaseIndexValue() {
        return baseIndexValue;
    }

    public void setBaseIndexValue(BigDecimal baseIndexValue) {
        this.baseIndexValue = baseIndexValue;
    }

    public BigDecimal getCurrentIndexValue() {
        return currentIndexValue;
    }

    public void setCurrentIndexValue(BigDecimal currentIndexValue) {
        this.currentIndexValue = currentIndexValue;
    }

    public List<DimensionDetailResult> getDimensionDetailResults() {
        return dimensionDetailResults;
    }

    public void setDimensionDetailResults(List<DimensionDetailResult> dimensionDetailResults) {
        this.dimensionDetailResults = dimensionDetailResults;
    }

    public List<DimensionInfluence> getDimensionInfluences() {
        return dimensionInfluences;
    }

    public void setDimensionInfluences(List<DimensionInfluence> dimensionInfluences) {
        this.dimensionInfluences = dimensionInfluences;
    }
}
