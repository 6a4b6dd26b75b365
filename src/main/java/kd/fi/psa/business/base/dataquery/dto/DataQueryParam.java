/*
 * Carries the input of a model data query; validate checks it and loads what the query needs.
 * validate must run before getFafIndex, getModelBusinessDynamic, getAnalysisModelDimension and
 * getAnalysisModelMeasure return anything, since it is the only code that sets those fields. It
 * fails fast on missing ids or a top above 100000, then requires both model tables to exist, then
 * rewrites dimFilters into parsed key values.
 */
package kd.fi.psa.business.base.dataquery.dto;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.dataquery.ModelTableHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.base.model.anasystem.Dimension;

public class DataQueryParam {

    private static final Log logger = LogFactory.getLog(DataQueryParam.class);

    private Long fasIndexId;

    private Long modelId;

    /**
     * Row limit. validate rejects only values above 100000, so zero and negative values pass.
     */
    private int top;

    // key【维度编码】 --> value【维度值】
    private Map<String, Object[]> dimFilters;

    // 多个维度编码
    private String excludeDimNums;

    // 多个指标编码
    private String measureNumbers;

    private FAFIndexDynamicObject fafIndex;

    private ModelBusinessDynamic modelBusinessDynamic;

    private AnalysisModelDimension analysisModelDimension;

    private AnalysisModelMeasure analysisModelMeasure;


    /**
     * Returns null when every check passes, and otherwise a failed DataQueryResult carrying a
     * localized message. The steps run in order and stop at the first failure, so every object
     * loaded after the failing step stays unset.
     */
    public DataQueryResult validate() {
        if (modelId == null || modelId == 0L) {
            return DataQueryResult.fail(ResManager.loadKDString("分析模型ID不能为空。", "DataQueryParam_4", "fi-psa-business"));
        }
        if (fasIndexId == null || fasIndexId == 0L) {
            return DataQueryResult.fail(ResManager.loadKDString("指标ID不能为空。", "DataQueryParam_5", "fi-psa-business"));
        }
        if (top > 100000) {
            return DataQueryResult.fail(ResManager.loadKDString("top参数错误。", "DataQueryParam_1", "fi-psa-business"));
        }

        fafIndex = FAFIndexDynamicObject.create(fasIndexId); // NOSONAR

        modelBusinessDynamic = ModelBusinessDynamic.create(modelId);

        if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
            return DataQueryResult.fail(ResManager.loadKDString("分析模型未创建数据表。", "DataQueryParam_0", "fi-psa-business"));
        }

        // Built only after the table check passes, from the model id rather than from the model
        // object already loaded.
        analysisModelDimension = new AnalysisModelDimension(modelId);
        analysisModelMeasure = new AnalysisModelMeasure(modelId);
        if (dimFilters != null && !dimFilters.isEmpty()) {
            // Parsed values go into a fresh map that replaces dimFilters only when every entry
            // succeeds, so a failure leaves the caller's map as it was.
            Map<String, Object[]> dimFilterMap = Maps.newHashMapWithExpectedSize(dimFilters.size());
            Map<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
            try {
                for (Map.Entry<String, Object[]> entry : dimFilters.entrySet()) {
                    Dimension dimension = dimensionMap.get(entry.getKey());
                    // An unknown dimension number stops validation, and the KDBizException handler
                    // below returns its formatted message as the failure.
                    if (dimension == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("维度编号“%1$s”不存在。", "DataQueryParam_2", "fi-psa-business"), entry.getKey()));
                    }
                    Object[] dimValues = entry.getValue();
                    // An entry with a null value array is left out of the rewritten map entirely
                    // rather than kept with null.
                    if(dimValues == null){
                    	continue;
                    }
                    Object[] dimValuesCopy = new Object[dimValues.length];
                    for (int i = 0; i < dimValues.length; i++) {
                        // Each raw value is converted through the dimension's parseDimPKValue. Any
                        // exception here other than KDBizException becomes the generic
                        // filter-error message.
                        dimValuesCopy[i] = dimension.parseDimPKValue(dimValues[i]);
                    }
                    dimFilterMap.put(entry.getKey(), dimValuesCopy);
                }
                dimFilters = dimFilterMap;
            } catch (KDBizException e) {
                logger.error("解析维度过滤条件异常", e);
                return DataQueryResult.fail(e.getMessage());
            } catch (Exception e) {
                logger.error("解析维度过滤条件异常", e);
                return DataQueryResult.fail(ResManager.loadKDString("维度过滤条件错误。", "DataQueryParam_3", "fi-psa-business"));
            }
        }

        return null;
    }

    public Long getFasIndexId() {
        return fasIndexId;
    }

    public void setFasIndexId(Long fasIndexId) {
        this.fasIndexId = fasIndexId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Map<String, Object[]> getDimFilters() {
        return dimFilters;
    }

    public void setDimFilters(Map<String, Object[]> dimFilters) {
        this.dimFilters = dimFilters;
    }

    public String getExcludeDimNums() {
        return excludeDimNums;
    }

    public void setExcludeDimNums(String excludeDimNums) {
        this.excludeDimNums = excludeDimNums;
    }

    public String getMeasureNumbers() {
        return measureNumbers;
    }

    public void setMeasureNumbers(String measureNumbers) {
        this.measureNumbers = measureNumbers;
    }

    public FAFIndexDynamicObject getFafIndex() {
        return fafIndex;
    }

    public ModelBusinessDynamic getModelBusinessDynamic() {
        return modelBusinessDynamic;
    }

    public AnalysisModelDimension getAnalysisModelDimension() {
        return analysisModelDimension;
    }

    public AnalysisModelMeasure getAnalysisModelMeasure() {
        return analysisModelMeasure;
    }
}
