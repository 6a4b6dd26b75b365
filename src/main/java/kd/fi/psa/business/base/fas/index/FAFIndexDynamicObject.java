/*
 * Builds an in-memory tree of FAFIndex nodes from a psa_fasindex record and prepares it for one
 * calculation request. The constructor walks the record eagerly. Composite indexes load each
 * formula argument and recurse. Elementary indexes go into a flat map keyed by original number,
 * and every node also goes into an all-index map that the root shares. During the walk it records
 * whether all elementary indexes agree on one organization dimension and one period dimension.
 * calculateMix then crosses request params with data permissions and turns them into grouping
 * fields and QFilters on the root. It copies those filters to the elementary nodes, adds
 * offset-function indexes, fills the root's dimensions and loads period links for comparisons.
 */
package kd.fi.psa.business.base.fas.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.psa.business.base.bservice.BusinessDynamicFactory;
import kd.fi.psa.business.base.bservice.index.IndexCalcParam;
import kd.fi.psa.business.base.bservice.index.IndexSourceModel;
import kd.fi.psa.business.base.bservice.index.service.IndexDimensionPermService;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.FafIndexPeriodHelper;
import kd.fi.psa.business.base.fas.index.model.FAFCompositeIndex;
import kd.fi.psa.business.base.fas.index.model.FAFDateProcess;
import kd.fi.psa.business.base.fas.index.model.FAFElementaryIndex;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.formula.FormulaEngine;
import kd.fi.psa.business.base.formula.StringFunctionHelper;
import kd.fi.psa.business.base.formula.node.ExpressionNode;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.dto.FAFComparisonDTO;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;

public class FAFIndexDynamicObject {

    private static final Log logger = LogFactory.getLog(FAFIndexDynamicObject.class);

    /**
     * Rejects a null record with a business exception. It then builds the whole tree at once, so a
     * missing dependency or a circular reference fails here rather than during calculation.
     */
    private FAFIndexDynamicObject(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("指标不能为空，请检查配置。", "FAFIndexDynamicObject_1", "fi-psa-business", new Object[0]));
        }
        this.rootDy = dynamicObject;

        this.buildFASIndex();
    }

    /**
     * Accepts either an already loaded DynamicObject, used as is, or a primary key that is loaded
     * from the cache. If the lookup yields null, the constructor rejects it. KDBizException is
     * rethrown unchanged, while any other exception is logged and wrapped in a generic message, so
     * callers only ever see KDBizException.
     */
    public static FAFIndexDynamicObject create(Object obj) {
        try {
            if (obj instanceof DynamicObject) {
                return new FAFIndexDynamicObject((DynamicObject) obj);
            }
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("psa_fasindex");
            // 先从缓存获取指标定义
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(obj, dataEntityType);
            return new FAFIndexDynamicObject(dynamicObject);
        } catch (KDBizException ex) {
            logger.info("构建指标发生错误", ex);
            throw ex;
        } catch (Exception ex) {
            logger.info("构建指标发生错误", ex);
            throw new KDBizException(ResManager.loadKDString( "构建指标发生意外，请检查配置。", "FAFIndexDynamicObject_0", "fi-psa-business", new Object[0] ));
        }
    }

    /**
     * Holds only elementary nodes, keyed by original index number in depth-first build order. If
     * one index is reached through several composites, later puts replace the node but keep the
     * key's first position. Offset indexes are added later under their offset expression.
     */
    private final Map<String, FAFIndex> elementaryIndexMap = new LinkedHashMap<>();

    /**
     * Holds every node, composite and elementary, with the same keying as elementaryIndexMap.
     * buildFASIndex hands it to the root, and the formula simplification in addOffSetFunctionIndex
     * resolves index numbers through it.
     */
    private final Map<String, FAFIndex> allIndexMap = new LinkedHashMap<>();

    /**
     * 指标对应的root
     */
    private final DynamicObject rootDy;

    /**
     * A single instance shared by the root; fillRoot switches it on before attaching it.
     */
    private final FAFDateProcess dateProcess = new FAFDateProcess();

    /**
     * 复合指标右侧子指标列表里的日期维度
     */
    private DynamicObject dimPeriod;

    /**
     * 复合指标右侧子指标的日期维度是否全部相等
     */
    private boolean hasNecessityPeriod = true;

    /**
     * 复合指标右侧子指标的组织维度
     */
    private DynamicObject dimOrg;

    /**
     * 复合指标右侧子指标的组织维度是否都相等
     */
    private boolean hasNecessityOrg = true;

    /**
     * 同比关系
     */
    private Map<String, Map<Long, Long>> linkMap = null;

    /**
     * 比较类型
     */
    private FAFComparisonDTO dto;

    /**
     * Set to the first node created, which is always the node for rootDy. That first node is
     * constructed with null as its root argument, and every later node receives this reference.
     */
    private FAFIndex root;

    /**
     * Starts the walk with an empty dependency set, then attaches both maps to the root so later
     * steps reach them through getRoot().
     */
    private void buildFASIndex() {
        this.toFASIndex(new HashSet<>(0), this.rootDy);

        root.setElementaryIndexMap(elementaryIndexMap);
        root.setAllIndexMap(allIndexMap);
    }

    /**
     * 校验指标是否已在依赖链条中（循环依赖）
     *
     * @param dependencyIndex 依赖链条
     * @param dy 当前指标对象
     *
     */
    private void checkCircularRefeerence(Set<Object> dependencyIndex, DynamicObject dy) {
        // The set holds the primary keys of composite indexes already entered. Example: A uses B
        // and B uses A. Entering A adds A's key; entering B adds B's key; loading B's arguments
        // finds A already present and throws, naming A.
        if (dependencyIndex.contains(dy.getPkValue())) {
            throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro", ResManager.loadKDString( "复合指标“%s”存在循环依赖。", "FAFIndexDynamicObject_2", "fi-psa-business", new Object[0] )),
                    dy.getString("name"));
        }
    }

    private void initCommon(DynamicObject dy, FAFIndex fasIndex) {
        fasIndex.setNumber(dy.getString("number"));
        fasIndex.setName(dy.getString("name"));
        fasIndex.setSystem(dy.getDynamicObject("system"));

        Object precision = dy.get("precision");

        // A null precision passes through as null; any non-Integer value fails the cast.
        fasIndex.setPrecision((Integer) precision);
    }

    /**
     * Dispatches on category. Anything other than the composite value, including a null category,
     * is built as an elementary index.
     */
    private FAFIndex toFASIndex(Set<Object> dependencyIndex, DynamicObject dy) {
        // 是否复合指标
        String category = dy.getString("category");

        FAFIndex fasIndex;
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            fasIndex = this.createCompositeIndex(dependencyIndex, dy);
        } else {
            fasIndex = this.createElementaryIndex(dy);
            if(dto != null){
                fasIndex.setLinkMap(linkMap);
                fasIndex.setComparisonTypeList(dto.getComparionTypeList());
            }
            elementaryIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex);
        }

        this.allIndexMap.put(fasIndex.getOriginalIndexNumber(), fasIndex);

        return fasIndex;
    }

    /**
     * Maps each default grouper record to its number. With the empty list that getDefaultgrouper
     * returns, the result is empty, so a call without params groups by nothing.
     */
    private List<String> createDefaultgrouper() {
        return this.getDefaultgrouper().stream()
                .map(dynamicObject -> dynamicObject.getString("number")).collect(Collectors.toList());
    }

    public List<DynamicObject> getDefaultgrouper() {
        return Collections.emptyList();
    }

    /**
     * 获取最顶层结构
     *
     * @return
     */
    public FAFIndex getRoot() {
        // The organization and period dimensions are applied only while every elementary index
        // seen so far shares them. Otherwise the root's dimensions are left as they were.
        if (this.hasNecessityOrg) {
            root.setDimensionOrg(this.dimOrg);
        }
        if (this.hasNecessityPeriod) {
            root.setDimensionPeriod(this.dimPeriod);
        }
        return root;
    }

    /**
     * Besides building the node, this updates the shared dimension-agreement state. Example:
     * elementary indexes whose org dimensions have keys 10, 10 and 20. The first sets dimOrg, the
     * second keeps hasNecessityOrg true, and the third turns it false. After that the check is
     * skipped, and dimOrg keeps the first value. The period dimension follows the same rule.
     */
    private FAFIndex createElementaryIndex(DynamicObject dy) {
        FAFElementaryIndex fasIndex = new FAFElementaryIndex(root, dy.getPkValue());

        if (root == null) {
            root = fasIndex;
        }

        this.initCommon(dy, fasIndex);

        IndexSourceModel indexSourceModel = BusinessDynamicFactory.createIndexSourceModelByIndex(dy);

        // 判断子指标是否归组织维度
        if (this.hasNecessityOrg) {
            Dimension orgField = indexSourceModel.getOrgField();
            if (this.dimOrg == null) {
                this.dimOrg = orgField.getDynamic();
            } else {
                this.hasNecessityOrg = this.dimOrg.getPkValue().equals(orgField.getPkValue());
            }
        }

        // 判断子指标是否归日期维度
        if (this.hasNecessityPeriod) {
            Dimension periodField = indexSourceModel.getPeriodField();
            if (this.dimPeriod == null) {
                this.dimPeriod = periodField.getDynamic();
            } else {
                this.hasNecessityPeriod = this.dimPeriod.getPkValue().equals(periodField.getPkValue());
            }
        }
        fasIndex.setModel(indexSourceModel);

        // 聚合指标内容
        // 聚合内容 -> 金额
        fasIndex.setAggregate(dy.getString("aggregate"));
        // 聚合对象 -> 行级
        fasIndex.setAggregateobject(dy.getString("aggregateobject"));
        // 聚合公式
        fasIndex.setAggregateformulaJson(dy.getString(FAFUtils.bigTextField("aggregateformula")));
        // 聚合度量值
        fasIndex.setAggmeasure(dy.getString("aggmeasure.number"));

        // Aggregation dimensions are collected only for COUNT aggregates. An empty collection
        // leaves them unset.
        if (FAFIndexAggregateEnum.COUNT.eq(fasIndex.getAggregate())) {
            DynamicObjectCollection aggdimension = dy.getDynamicObjectCollection("aggdimension");
            if (!aggdimension.isEmpty()) {
                String[] arr = aggdimension.stream()
                        .map(dynamicObject -> dynamicObject.getString("fbasedataid.number")).toArray(String[]::new);
                fasIndex.setAggdimensions(arr);
            }
        }

        fasIndex.setCrConditionJson(dy.getString(FAFUtils.bigTextField("dimensioncondition")));

        return fasIndex;
    }

    /**
     * 创建复合指标（递归）
     *
     * @param dependencyIndex
     * @param dy
     * @return
     */
    private FAFIndex createCompositeIndex(Set<Object> dependencyIndex, DynamicObject dy) {
        // Adds its own key to the dependency set before loading arguments, so an argument that
        // points back to this index is caught by checkCircularRefeerence.
        FAFCompositeIndex fasIndex = new FAFCompositeIndex(root, dy.getPkValue());

        if (root == null) {
            root = fasIndex;
        }

        fasIndex.setDependencyIndex(new HashSet<>(dependencyIndex));
        fasIndex.getDependencyIndex().add(dy.getPkValue());

        this.initCommon(dy, fasIndex);

        fasIndex.setIndexformula(dy.getString("indexformula"));
        List<FAFIndex> indexformulaargs = this.createIndexformulaargs(fasIndex.getDependencyIndex(), dy);
        fasIndex.setIndexformulaargs(indexformulaargs);

        return fasIndex;
    }

    /**
     * Works in two passes. All arguments are loaded and checked first, so a missing argument or a
     * repeated key fails before any child node is built. Only then does it recurse, once per
     * argument in collection order. A missing argument raises an error naming this composite, not
     * the missing index.
     */
    private List<FAFIndex> createIndexformulaargs(Set<Object> dependencyIndex, DynamicObject dy) {
        DynamicObjectCollection dyc = dy.getDynamicObjectCollection("indexformulaargs");
        List<FAFIndex> list = new ArrayList<>(dyc.size());
        List<DynamicObject> dyList = new ArrayList<>(dyc.size());
        for (DynamicObject object : dyc) {
            Object fbasedataid_id = object.get("fbasedataid_id");
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("psa_fasindex");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(fbasedataid_id, dataEntityType);
            if (dynamicObject == null) {
                throw new KDBizException(new ErrorCode("pa.fas.fasindex.create.erro", ResManager.loadKDString( "复合指标“%s”依赖的指标不存在。", "FAFIndexDynamicObject_4", "fi-psa-business", new Object[0] )),
                        dy.getString("name"));
            }
            this.checkCircularRefeerence(dependencyIndex, dynamicObject);
            dyList.add(dynamicObject);
        }
        for (DynamicObject dynamicObject : dyList) {
            list.add(this.toFASIndex(dependencyIndex, dynamicObject));
        }
        return list;
    }

    /**
     * 判断指标的使用权限
     *
     * @param useOrgId 为组织的时候判断权限
     * @throws KDBizException
     */
    public void checkPerm(Long useOrgId) throws KDBizException {
		// A null organization skips the check entirely.
		if (useOrgId == null) {
			return;
		}
		// Access is granted only when the filter value for indexes usable by this organization is
		// a Set containing the root's key. Any other value type, or a set without that key, ends
		// in the exception below.
		Object value = BaseDataServiceHelper.getBaseDataIdInFilter("psa_fasindex", useOrgId).getValue();
        if (value instanceof Set) {
            Set<Object> dataids = FAFUtils.cast(value);
            if(dataids.contains(rootDy.getPkValue())) {
                return;
            }
        }
        throw new KDBizException(ResManager.loadKDString( "没有该指标的访问权限，请联系管理员。", "FAFIndexDynamicObject_5", "fi-psa-business", new Object[0] ));
    }

    public void checkEnable() throws KDBizException {
        // 指标状态是否可用
        if ("0".equals(this.rootDy.getString("enable"))) {
            Object name = FAFUtils.safeGet(this.rootDy, "name"), number = FAFUtils.safeGet(this.rootDy, "number");
            throw new KDBizException(String.format(ResManager.loadKDString( "指标（编号：%1$s；名称：%2$s）已被禁用。", "FAFIndexDynamicObject_6", "fi-psa-business", new Object[0] ), number, name));
        }
    }

    /**
     * 解析入参并保存
     *
     * @param params
     */
    private void parseParams(Map<Long, Object[]> params) {
        // Rebuilds the root's grouping fields and filters from scratch. Each key is a dimension id
        // whose number becomes a grouping field. A null value means no restriction for that
        // dimension. An empty array means no permitted values and adds the always-false filter.
        // Example: {dateDim: [d1, d2], orgDim: [100, 200], curDim: null} groups by date, org and
        // cur, and filters on date between d1 and d2 and org in (100, 200). Any failure is
        // rethrown as an input error.
        List<String> grouperFields = this.root.getParamsGrouperFields();
        grouperFields.clear();
        List<QFilter> qFilters = new ArrayList<>();

        if (params == null || params.isEmpty()) {
            grouperFields.addAll(this.createDefaultgrouper());
        } else {
            try {
                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    // 参数
                    Dimension dimension = Dimension.create(entry.getKey());
                    // 作为分组字段
                    grouperFields.add(dimension.getNumber());
                    // 参数值
                    Object[] vals = entry.getValue();
                    //指标的参数可为空，期间,组织日期等选择全部
                    if (vals != null) {
                        // 组织为空->无权限
                        if (vals.length > 0) {
                            // 日期
                            if (dimension.isDate()) {
                                QFilter betweenAndQFilter = FAFParseParamsUtil.createBetweenAndQFilter(dimension, vals);
                                qFilters.add(betweenAndQFilter);
                            }
                            // 其余维度
                            else {
                                qFilters.add(new QFilter(dimension.getNumber(), "in", vals));
                            }
                        } else {
                            qFilters.add(QFilter.of("1!=1"));
                        }
                    }
                }
            } catch (Exception ex) {
                throw FAFUtils.bizExption(ResManager.loadKDString( "入参错误：", "FAFIndexDynamicObject_14", "fi-psa-business", new Object[0] ), ex);
            }
        }
        // The root's filter list is cleared and refilled rather than replaced, so other holders of
        // the same list see the new filters.
        root.getParamsQFilters().clear();
        root.getParamsQFilters().addAll(qFilters);
    }

    /**
     * 填充根节点的必要维度及日期处理
     */
    private void fillRoot() {
        if (this.hasNecessityOrg) {
            root.setDimensionOrg(this.dimOrg);
        }
        if (this.hasNecessityPeriod) {
            root.setDimensionPeriod(this.dimPeriod);
        }
        // Date processing is always switched on here. This differs from getRoot, which only sets
        // the dimensions.
        this.dateProcess.setNeedProcess(true);
        root.setDateProcess(this.dateProcess);
    }

    /**
     * 填充同比/环比参数
     *
     * @param params
     */
    private void fillComparisonParams(Map<Long, Object[]> params) {
        // Requires dto to be set first; calculate assigns it immediately before this call. When
        // comparisons need a period, the period must be shared by all elementary indexes, must not
        // be date-typed, and must have values in params. Those values are converted to Long and
        // passed to loadLinkMap. The resulting map is kept in linkMap and also set on the root.
        root.setComparisonTypeList(this.dto.getComparionTypeList());
        if (root.needPeriod()) {
            // 子指标的期间维度必须一致
            if (!this.hasNecessityPeriod || this.dimPeriod == null || params == null) {
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString( "当前指标参与计算的分析模型必要维度“会计期间”不同，无法计算同比或环比。", "FAFIndexDynamicObject_8", "fi-psa-business", new Object[0] )));
            }
            // 日期类型的期间不支持同比/环比
            if (FAFDimensionTypeEnum.DATE.eqScene(this.dimPeriod)) {
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString( "“期间/时间”必要维度为日期类型时不能计算同比或环比。", "FAFIndexDynamicObject_9", "fi-psa-business", new Object[0] )));
            }
            // Looked up by the period dimension's id as a Long, matching the dimension-id keys
            // that parseParams reads.
            Object[] periodIds = params.get(this.dimPeriod.getLong("id"));
            if (periodIds == null || periodIds.length <= 0) {
                throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString( "计算同比/环比，必须指定“期间”值。", "FAFIndexDynamicObject_10", "fi-psa-business", new Object[0] )),
                        this.dimPeriod.getString("name"));
            }
            Object[] ids = Arrays.stream(periodIds)
                    .map(o -> FAFIndexBusinessHelper.covertTypeTo(this.dimPeriod.getString("name"), Long.class, o)).toArray();
            this.linkMap = this.dto.loadLinkMap(this.dimPeriod, ids);
            root.setLinkMap(this.linkMap);
        }
    }

    /**
     * First rewrites empty value arrays to null in the caller's own map. Example: {5L: []} becomes
     * {5L: null}, so an empty selection means all values before permission crossing. Updating
     * existing keys while iterating is allowed because no entries are added or removed. The
     * request source defaults to "test". The permission cross produces the params actually
     * calculated. The analysis-period settings are taken from the original request.
     */
    public FAFIndex calculateMix(Map<String, Object> inMixParams, String comparisontype) {
        logger.info("call calculateMix => mixParams: {}", SerializationUtils.toJsonString(inMixParams));
        root.setRequestSource(String.valueOf(inMixParams.getOrDefault("requestSource", "test")));
        Map<Long, Object[]> inParams = FAFUtils.cast(inMixParams.get("params"));
        Set<Map.Entry<Long, Object[]>> entries = inParams.entrySet();
        for (Map.Entry<Long, Object[]> next : entries) {
            if(next.getValue() != null && next.getValue().length == 0) {
                inParams.put(next.getKey(), null);
            }
        }
        // The permission service is built from the root index's primary key.
        IndexDimensionPermService permService = new IndexDimensionPermService(BusinessDynamicFactory.createIndex(this.getRoot().getPkValue()));
        // 多组织--数权交叉
        IndexCalcParam mixParams = permService.cross(new IndexCalcParam(inMixParams));
        Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
        FAFIndex fasIndex = this.calculate(params, FAFComparisonDTO.quickCreate(comparisontype));
        fasIndex.setMixParams(mixParams);
        this.transformAnalysisPeriod(inMixParams, inParams, fasIndex);
        return fasIndex;
    }

    /**
     * 分析模型期间展开，存储入参至fasIndex
     * @param inMixParams
     * @param inParams
     * @param fasIndex
     */
    private void transformAnalysisPeriod(Map<String, Object> inMixParams, Map<Long, Object[]> inParams, FAFIndex fasIndex) {
        // 期间展开
        String indexRollUp = (String) inMixParams.get("indexRollUp");
        // Applies only when indexRollUp is the exact string "true". The casts require a
        // DynamicObject scene, a String field and an Integer value; other types throw
        // ClassCastException.
        if("true".equals(indexRollUp)) {
            String sceneType = ((DynamicObject) inMixParams.get("indexAnalysisScene")).getString("number");
            String analysisPeriodField = (String) inMixParams.get("analysisPeriodField");
            Integer analysisPeriodValue = (Integer) inMixParams.get("analysisPeriodValue");
            fasIndex.setAnalysisPeriodTuple(new Tuple(analysisPeriodField, analysisPeriodValue));
            fasIndex.setSceneType(sceneType);
        }
    }

    /**
     * The order matters. Root filters must exist before they are copied to elementary nodes, and
     * before offset indexes read them. fillRoot then sets the dimensions. dto must be assigned
     * before fillComparisonParams reads it. Offset indexes built in buildCustomIndex are not
     * covered by the copy; getCustomIndexFilter is given the root filters instead.
     */
    private FAFIndex calculate(Map<Long, Object[]> params, FAFComparisonDTO dto) {
        logger.info("call calculate => params: {} FASComparisonDTO: {}", SerializationUtils.toJsonString(params), dto.getComparionTypeList());
        this.parseParams(params);
        this.setThisParamsQFilters();
        this.buildCustomIndex();
        this.fillRoot();
        this.dto = dto;
        // Stores the crossed params, not the caller's original map.
        root.getMixParams().put("params", params);
        this.fillComparisonParams(params);

        return root;
    }

    private void setThisParamsQFilters() {
        // Appends the root's current filters to each elementary node's own list; nothing is
        // cleared first.
        this.getRoot().getElementaryIndexMap().values().forEach(fafIndex -> fafIndex.getParamsQFilters().addAll(fafIndex.getRoot().getParamsQFilters()));
    }

    /**
     * 构建自定义指标
     */
    private void buildCustomIndex() {
        // Runs only when the root's class is exactly FAFCompositeIndex. With process indexes
        // included, every composite in the tree is scanned; otherwise only the root formula is.
        if (this.root.getClass() == FAFCompositeIndex.class) {
            long systemId = ((DynamicObject)this.root.getSystem()).getLong("id");
            List<FAFCompositeIndex> compositeIndexList;
            if (this.root.isIncludeProcess()) {
                compositeIndexList = this.root.getAllIndexMap().values().stream().filter(t -> t instanceof FAFCompositeIndex).map(t -> (FAFCompositeIndex)t).collect(Collectors.toList());
            } else {
                compositeIndexList = Collections.singletonList((FAFCompositeIndex)this.root);
            }

            for (FAFCompositeIndex compositeIndex : compositeIndexList) {
                // Formulas are parsed in the context of the root's system id.
                ExpressionNode rootNode = FormulaEngine.recurseParseToBase(compositeIndex.getIndexformula(), systemId);
                if (FormulaEngine.containsOffSetFunction(rootNode)) {
                    this.addOffSetFunctionIndex(rootNode);
                }
            }
        }
    }

    /**
     * 添加offset函数中的指标到根节点
     * @param offSetNode 计算公式
     */
    private void addOffSetFunctionIndex(ExpressionNode offSetNode) {
        // The formula is first simplified against the all-index map, and the offset calls are read
        // from that text. All referenced indexes are then loaded in one cached query by number,
        // within the root's system, where index numbers are unique.
        String expression = FormulaEngine.simplyExpression(offSetNode, this.root.getAllIndexMap()).toString();
        List<Map<String, String>> offsetParams = StringFunctionHelper.getOffsetParams(expression);
        Set<String> offsetIndexNumbers = offsetParams.stream()
                .map(m -> m.get("indexNumber"))
                .collect(Collectors.toSet());
        Map<String, DynamicObject> indexMap = BusinessDataServiceHelper.loadFromCache("psa_fasindex", new QFilter[]{new QFilter("number", "in", offsetIndexNumbers),
                        new QFilter("system", "=", ((DynamicObject) this.root.getSystem()).getLong("id"))}).values()
                .stream()
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), Function.identity()));
        for (Map<String, String> offsetFunMap : offsetParams) {
            String offsetFunStr = offsetFunMap.get("offsetFunStr"), indexNumber = offsetFunMap.get("indexNumber"), offset = offsetFunMap.get("offset");
            // 校验offset中使用的指标是否存在
            if (!indexMap.containsKey(indexNumber)) {
                // Offset calls naming an index that did not load are skipped without error.
                continue;
            }
            DynamicObject indexObj = indexMap.get(indexNumber);
            String offsetCalExp = StringFunctionHelper.getOffsetCalExp(offsetFunStr);
            // The loaded record's number is overwritten with the offset expression. This gives the
            // new elementary node a key distinct from the plain index, so several offsets of one
            // index can coexist. createElementaryIndex also runs the org and period agreement
            // check on it.
            indexObj.set("number", offsetCalExp);
            FAFIndex elementaryIndex = this.createElementaryIndex(indexObj);
            Map<Long, Long> offSetMap = new HashMap<>(16);
            // A non-numeric offset throws NumberFormatException.
            int offPeriod = Integer.parseInt(offset);
            FafIndexPeriodHelper.getCustomIndexFilter(elementaryIndex, this.root.getParamsQFilters(), offPeriod, offSetMap);
            // An empty map is treated as missing period params.
            if (offSetMap.isEmpty()) {
                // 指标为offset指标，但未在入参指定offset指标的具体期间
                throw new KDBizException(ResManager.loadKDString( "请指定需要查询的“期间”。", "FAFIndexDynamicObject_13", "fi-psa-business", new Object[0] ));
            }
            elementaryIndex.setOffSetFuncValue(offPeriod);
            this.elementaryIndexMap.put(offsetCalExp, elementaryIndex);
            this.allIndexMap.put(offsetCalExp, elementaryIndex);
        }
    }
}
