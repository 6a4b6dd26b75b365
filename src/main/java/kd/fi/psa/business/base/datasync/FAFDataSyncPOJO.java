/*
 * Carries the settings of one import run between the task builder and the transformers: field
 * mappings, conditions, default values, the source and entry identifiers, flex-field sets and the
 * multi-level measure grouping. Most values are fixed at construction. The algo relationship
 * transformer is built later from schemeId and the row meta, and the date conversion field and
 * converter are set afterwards through setters. Callers must call buildTransformer before
 * getTransformer, or they get null.
 */
package kd.fi.psa.business.base.datasync;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.fi.psa.business.base.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.fi.psa.business.base.datasync.transformer.DateConversionTransFormer;
import kd.fi.psa.common.base.engine.task.impl.FAFDataSyncTaskBuilder;

public class FAFDataSyncPOJO implements Serializable {

    private static final long serialVersionUID = -6454863009068438183L;
    /**
     * 字段map
     */
    private final Map<String, String> fieldMappings;
    /**
     * 条件列表
     */
    private final Map<String, String> conditionMap;

    /**
     * 默认值
     */
    private final Map<String, Object> defaultValueMap;

    /**
     * 数据源的number
     */
    private final String dataSourceNumber;

    /**
     * 辅助属性类型的number
     */
    private final Set<String> flexFields;

    /**
     * 分录的真实标识
     */
    private final String entryNumber;

    /**
     * 子分录上面的辅助属性类型
     */
    private final Set<String> subEntryFlexSet;

    /**
     * 导入方案的id
     */
    private long schemeId;

    /**
     * 辅助属性的分录上面number获取辅助属性
     */
    private static final String flexFieldNumber="assvals";

    /**
     * 数据导入往算法关系中转入的字段
     */
    private AlgoXRelationShipWritePosTransformer transformer;

    /**
     * 转换日期字段的字段标识
     */
    private String dateConversionFiled;

    /**
     * 日期转换器
     */
    private DateConversionTransFormer dateTransFormer;

    /**
     * 多层级字段，key：等级，值：字段集合
     */
    private Map<Integer,Set<String>> levelMeasureMap;

    /**
     * The given collections are stored as they are, so later changes by the caller show through. A
     * null levelMeasureMap becomes an empty map, so getLevelMeasureMap never returns null.
     */
    public FAFDataSyncPOJO(Map<String, String> fieldMappings, Map<String, String> conditionMap,
                           Map<String, Object> defaultValueMap, String dataSourceNumber, Set<String> flexFields, String entryNumber,Set<String> subEntryFlexSet,
                           long schemeId, Map<Integer,Set<String>> levelMeasureMap) {
        this.fieldMappings = fieldMappings;
        this.conditionMap = conditionMap;
        this.defaultValueMap = defaultValueMap;
        this.dataSourceNumber = dataSourceNumber;
        this.flexFields = flexFields;
        this.entryNumber = entryNumber;
        this.subEntryFlexSet=subEntryFlexSet;
        this.schemeId=schemeId;
        this.levelMeasureMap= levelMeasureMap==null? new HashMap<>(3):levelMeasureMap;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    public String getFlexFieldNumber() {
        return flexFieldNumber;
    }

    /**
     * 多维度构建往算法关系中转入的字段
     */
    public void buildTransformer( RowMeta rowMeta) {
        this.transformer= AlgoXRelationShipWritePosTransformer.buildTransformer(FAFDataSyncTaskBuilder.buildMappingRelationShip(schemeId),rowMeta);
    }

    public AlgoXRelationShipWritePosTransformer getTransformer() {
        return this.transformer;
    }

    public String getDateConversionFiled() {
        return dateConversionFiled;
    }

    public void setDateConversionFiled(String dateConversionFiled) {
        this.dateConversionFiled = dateConversionFiled;
    }

    public DateConversionTransFormer getDateTransFormer() {
        return dateTransFormer;
    }

    public void setDateTransFormer(DateConversionTransFormer dateTransFormer) {
        this.dateTransFormer = dateTransFormer;
    }

    public Map<Integer, Set<String>> getLevelMeasureMap() {
        return levelMeasureMap;
    }

    /**
     * A map with a single level counts as not multi-level; it needs two or more level keys, for
     * example levels 1 and 2.
     */
    public boolean isMultiLevelMeasure() {
        return this.levelMeasureMap != null && this.levelMeasureMap.size() > 1;
    }
}
