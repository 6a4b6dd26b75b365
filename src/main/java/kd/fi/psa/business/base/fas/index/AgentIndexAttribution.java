/*
 * Attributes the difference between an index and its base (for a budget attribution, the budget
 * index) in one org, period and set of fixed dimension values to the values of the analysed
 * dimensions. Each value's difference (current - base) is its share of the whole, relative to the
 * base total (to the total difference when the base is zero): that is the value's influence. A
 * dimension's influence is the sum of its values' absolute influences, so the dimension whose
 * values differ most from their base ranks first. Details are ordered by influence, highest
 * first. Index values come from the calculation service, like any service request.
 */
package kd.fi.psa.business.base.fas.index;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.model.AgentIndexAttributionParam;
import kd.fi.psa.business.base.fas.model.AgentIndexAttributionResult;
import kd.fi.psa.business.base.fas.model.AttributionDimValue;
import kd.fi.psa.business.base.fas.model.AttributionDimension;
import kd.fi.psa.business.base.fas.model.DimensionDetailResult;
import kd.fi.psa.business.base.fas.model.DimensionInfluence;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.base.enums.AttributionResultCode;
import kd.fi.psa.common.base.enums.AttributionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public class AgentIndexAttribution {
    private static final String ALGO_KEY = "psa.fas.index.attribution";

    private final AgentIndexAttributionParam param;

    public AgentIndexAttribution(AgentIndexAttributionParam param) {
        this.param = param;
    }

    public AgentIndexAttributionResult analysisRootCause() {
        AgentIndexAttributionResult result = new AgentIndexAttributionResult();
        FAFIndex base = param.getBudgetFasIndex();
        if (param.getAttributionType() != AttributionTypeEnum.BUDGET || base == null) {
            result.setResultCode(AttributionResultCode.FAIL);
            result.setResultMsg(ResManager.loadKDString("没有可比较的预算指标。", "AgentIndexAttribution_0", "fi-psa-business"));
            return result;
        }
        Map<Object, BigDecimal> currentTotal = values(param.getFasIndex(), null);
        Map<Object, BigDecimal> baseTotal = values(base, null);
        if (currentTotal.isEmpty() && baseTotal.isEmpty()) {
            result.setResultCode(AttributionResultCode.FAIL);
            result.setResultMsg(ResManager.loadKDString("指标没有数据。", "AgentIndexAttribution_1", "fi-psa-business"));
            return result;
        }
        BigDecimal current = sum(currentTotal), baseValue = sum(baseTotal);
        BigDecimal denominator = baseValue.signum() != 0 ? baseValue.abs() : current.subtract(baseValue).abs();
        if (denominator.signum() == 0) {
            denominator = BigDecimal.ONE;
        }
        List<DimensionDetailResult> details = new ArrayList<>();
        List<DimensionInfluence> influences = new ArrayList<>();
        for (AttributionDimension dimension : param.getAnalysisDims().values()) {
            Map<Object, BigDecimal> currentValues = values(param.getFasIndex(), dimension);
            Map<Object, BigDecimal> baseValues = values(base, dimension);
            Set<Object> keys = new LinkedHashSet<>(currentValues.keySet());
            keys.addAll(baseValues.keySet());
            double dimInfluence = 0;
            for (Object key : keys) {
                BigDecimal diff = currentValues.getOrDefault(key, BigDecimal.ZERO).subtract(baseValues.getOrDefault(key, BigDecimal.ZERO));
                DimensionDetailResult detail = new DimensionDetailResult();
                detail.setDimId(dimension.getDimId());
                detail.setDimNumber(dimension.getDimNumber());
                detail.setDimValue(key);
                detail.setDiff(diff.doubleValue());
                detail.setInfluence(diff.divide(denominator, MathContext.DECIMAL64).doubleValue());
                dimInfluence += Math.abs(detail.getInfluence());
                details.add(detail);
            }
            DimensionInfluence influence = new DimensionInfluence();
            influence.setDimNumber(dimension.getDimNumber());
            influence.setInfluence(dimInfluence);
            influences.add(influence);
        }
        details.sort(Comparator.comparingDouble(DimensionDetailResult::getInfluence).reversed());
        influences.sort(Comparator.comparingDouble(DimensionInfluence::getInfluence).reversed());
        result.setResultCode(AttributionResultCode.SUCCESS);
        result.setBaseIndexValue(baseValue);
        result.setCurrentIndexValue(current);
        result.setDimensionDetailResults(details);
        result.setDimensionInfluences(influences);
        return result;
    }

    private static BigDecimal sum(Map<Object, BigDecimal> values) {
        return values.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The index's values under the fixed dimension values, by value of the given dimension (under
     * one key when there is none); rows without a value are left out.
     */
    private Map<Object, BigDecimal> values(FAFIndex index, AttributionDimension dimension) {
        Map<Long, Object[]> params = new HashMap<>();
        for (AttributionDimValue value : param.getDimFilterValues().values()) {
            params.put(value.getDimension().getDimId(), new Object[]{value.getDimValue()});
        }
        if (dimension != null) {
            params.put(dimension.getDimId(), new Object[0]);
        }
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("params", params);
        mixParams.put("comparisonType", FAFComparisonEnum.C_00.getCode());
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commitMix((Long) index.getPkValue(), null, mixParams);
        Map<Object, BigDecimal> values = new LinkedHashMap<>();
        String valueField = index.getFieldName(FAFComparisonMetaEnum.NONE.getPrefix());
        try (DataSet dataSet = Algo.getCacheDataSet((String) commit.get("cacheId")).toDataSet(Algo.create(ALGO_KEY), true)) {
            for (Row row : dataSet) {
                Object value = row.get(valueField);
                if (value != null) {
                    Object key = dimension == null ? "" : row.get(dimension.getDimNumber());
                    values.merge(key, (BigDecimal) DataType.convertValue(DataType.BigDecimalType, value), BigDecimal::add);
                }
            }
        }
        return values;
    }
}
