/*
 * A node of an analysis-index tree built for one request: the root index and, below it, the
 * indexes a composite formula uses. Each node keeps its record's primary key and the tree's root
 * (a root node is its own root), its number, name, system and precision, and its own query
 * filters. The request's state lives on the root: the grouping fields, the maps of the tree's
 * nodes, the requested value types with their period links, the date processing, the mixed
 * request parameters and the request's flags. A node's result column is a value type's prefix
 * followed by the node's number.
 */
package kd.fi.psa.business.base.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.index.IndexCalcParam;
import kd.fi.psa.business.base.fas.index.IComparison;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public abstract class FAFIndex implements IComparison {
    private final FAFIndex root;
    private final Object pkValue;

    private String number;
    private String name;
    private DynamicObject system;
    private Integer precision;

    private DynamicObject dimensionOrg;
    private DynamicObject dimensionPeriod;

    protected List<QFilter> paramsQFilters = new ArrayList<>();
    private final List<String> paramsGrouperFields = new ArrayList<>();
    private Map<String, FAFIndex> elementaryIndexMap = new LinkedHashMap<>();
    private Map<String, FAFIndex> allIndexMap = new LinkedHashMap<>();
    private Map<String, Map<Long, Long>> linkMap = new HashMap<>();
    private List<FAFComparisonEnum> comparisonTypeList = Collections.singletonList(FAFComparisonEnum.C_00);
    private FAFDateProcess dateProcess;
    private final Map<String, Object> mixParams = new LinkedHashMap<>();

    private String requestSource;
    private boolean includeProcess = true;
    private boolean indexRollUp;
    private boolean microservice;
    private Tuple<String, Integer> analysisPeriodTuple;
    private String sceneType;
    protected int offSetFuncValue;
    protected final Map<Long, Long> periodOffsetMap = new HashMap<>();

    protected FAFIndex(FAFIndex root, Object pkValue) {
        this.root = root;
        this.pkValue = pkValue;
    }

    public FAFIndex getRoot() {
        return root == null ? this : root;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getOriginalIndexNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getIndexName() {
        return name;
    }

    public Object getSystem() {
        return system;
    }

    public void setSystem(DynamicObject system) {
        this.system = system;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    /**
     * The number of decimals the index's values are shown with (two when the index sets none).
     */
    public int getScale() {
        return precision == null ? 2 : precision;
    }

    /**
     * The dimensions (psa_dimension records) the index's values can be asked by.
     */
    public abstract List<DynamicObject> getDimensions();

    public DynamicObject getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(DynamicObject dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public DynamicObject getDimensionPeriod() {
        return dimensionPeriod;
    }

    public void setDimensionPeriod(DynamicObject dimensionPeriod) {
        this.dimensionPeriod = dimensionPeriod;
    }

    public String getOrgNumber() {
        DynamicObject org = getDimensionOrg();
        return org == null ? null : org.getString("number");
    }

    @Override
    public String getPeriodFieldName() {
        DynamicObject period = getDimensionPeriod();
        return period == null ? null : period.getString("number");
    }

    public List<String> getParamsGrouperFields() {
        return paramsGrouperFields;
    }

    public List<QFilter> getParamsQFilters() {
        return paramsQFilters;
    }

    @Override
    public String[] grouper() {
        return getRoot().paramsGrouperFields.toArray(new String[0]);
    }

    @Override
    public String getFieldName(String prefix) {
        return prefix + number;
    }

    public Map<String, FAFIndex> getElementaryIndexMap() {
        return elementaryIndexMap;
    }

    public void setElementaryIndexMap(Map<String, FAFIndex> elementaryIndexMap) {
        this.elementaryIndexMap = elementaryIndexMap;
    }

    public Map<String, FAFIndex> getAllIndexMap() {
        return allIndexMap;
    }

    public void setAllIndexMap(Map<String, FAFIndex> allIndexMap) {
        this.allIndexMap = allIndexMap;
    }

    @Override
    public Map<String, Map<Long, Long>> getLinkMap() {
        return linkMap;
    }

    public void setLinkMap(Map<String, Map<Long, Long>> linkMap) {
        this.linkMap = linkMap == null ? new HashMap<>() : linkMap;
    }

    @Override
    public List<FAFComparisonEnum> getComparisonTypeList() {
        return comparisonTypeList;
    }

    public void setComparisonTypeList(List<FAFComparisonEnum> comparisonTypeList) {
        this.comparisonTypeList = comparisonTypeList;
    }

    /**
     * Whether a requested value type compares with other periods.
     */
    public boolean needPeriod() {
        return getRoot().comparisonTypeList.stream().anyMatch(t -> !FAFComparisonMetaEnum.NONE.eq(t.getMetaEnum()));
    }

    /**
     * The index's own value first, then the base values the requested types compare with.
     */
    @Override
    public Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet() {
        Set<FAFComparisonMetaEnum> set = new LinkedHashSet<>();
        set.add(FAFComparisonMetaEnum.NONE);
        for (FAFComparisonEnum type : getRoot().comparisonTypeList) {
            set.add(type.getMetaEnum());
        }
        return set;
    }

    public FAFDateProcess getDateProcess() {
        FAFDateProcess process = getRoot().dateProcess;
        return process == null ? new FAFDateProcess() : process;
    }

    public void setDateProcess(FAFDateProcess dateProcess) {
        this.dateProcess = dateProcess;
    }

    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(IndexCalcParam mixParams) {
        this.mixParams.putAll(mixParams);
    }

    public String getRequestSource() {
        return requestSource;
    }

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public boolean isIncludeProcess() {
        return includeProcess;
    }

    public void setIncludeProcess(boolean includeProcess) {
        this.includeProcess = includeProcess;
    }

    @Override
    public boolean isIndexRollUp() {
        return getRoot().indexRollUp;
    }

    public void setIndexRollUp(boolean indexRollUp) {
        this.indexRollUp = indexRollUp;
    }

    public void setMicroservice(boolean microservice) {
        this.microservice = microservice;
    }

    public Tuple<String, Integer> getAnalysisPeriodTuple() {
        return getRoot().analysisPeriodTuple;
    }

    public void setAnalysisPeriodTuple(Tuple<String, Integer> analysisPeriodTuple) {
        this.analysisPeriodTuple = analysisPeriodTuple;
    }

    public String getSceneType() {
        return getRoot().sceneType;
    }

    public void setSceneType(String sceneType) {
        this.sceneType = sceneType;
    }

    public void setOffSetFuncValue(int offSetFuncValue) {
        this.offSetFuncValue = offSetFuncValue;
    }

    /**
     * For an index read a number of periods away: each period it reads to the period it is shown
     * as (empty otherwise).
     */
    public Map<Long, Long> getPeriodOffsetMap() {
        return periodOffsetMap;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + number + ")";
    }
}
