/*
 * Turns a data service configuration into query results and column descriptions.
 * getDataServiceDataSet runs the query. For data sources 0 and 2 it reads an entity through ORM,
 * optionally grouping and aggregating. For data source 1 it submits an FAFIndex built by
 * buildFasIndex to the calculate service and reads back a cached data set. fillDimensionSetting
 * and parseFEvalueIds turn the service's filter entries into the parameter map that buildFasIndex
 * receives, and getFasIndexColumns derives report columns from the calculated row meta.
 * getDataServiceData runs these in order: load the service, build the DTO, fill parameters,
 * describe columns, then copy the rows into a TdaDesignData.
 */
package kd.fi.psa.business.helper.dataservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ComboPropShowStyle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.psa.business.base.dataquery.func.FAFDataChangeFunction;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;
import kd.fi.psa.common.base.fas.enums.FAFParamsCompareEnum;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;
import kd.fi.psa.common.data.TdaDesignData;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * Holds only static methods; the logger is the only shared state.
 */
public class DataServiceQueryHelper {

    private static final Log logger = LogFactory.getLog(DataServiceQueryHelper.class);

    /**
     * Passes no extra filters, so on the ORM path only the DTO's own QFilter is applied.
     */
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO dto, boolean preview) {
        return getDataServiceDataSet(dto, preview, null);
    }

    /**
     * Returns null when there is nothing to query: no DTO, no data source, no selected fields, or
     * a data source code other than 0, 1 and 2. In preview the result is capped at 10 rows.
     * Otherwise ORM queries have no row limit and data source 1 is capped at 3000 rows. Failures
     * are rethrown as KDBizException, so callers see a data set, null, or that exception.
     */
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO dto, boolean preview, List<QFilter> filters) {
        if (dto == null || dto.getDataSource() == null) {
            return null;
        }
        // Using an empty list here lets the isEmpty checks below choose between the caller's
        // filters and the DTO's single filter without null checks.
        if (filters == null) {
            filters = Collections.emptyList();
        }
        String orderBys = dto.getOrderBys();
        String dataSource = dto.getDataSource();
        if ("0".equals(dataSource) || "2".equals(dataSource)) {
            try {
                ORM orm = ORM.create();
                QFilter qFilter = dto.getqFilter();
                // The DTO filter is appended to the caller's list only when that list is
                // non-empty, so the caller's list gains this filter. When the list is empty, the
                // query falls back to an array holding just the DTO filter.
                if (!filters.isEmpty()) {
                    filters.add(qFilter);
                }
                // No group or aggregate fields means a detail query on the plain field numbers;
                // otherwise the grouped branch below runs.
                if (dto.getGroupAndAggregateFieldList().isEmpty()) {
                    List<String> selectFields = new ArrayList<>(dto.getFieldNumberList());
                    if (selectFields.isEmpty()) {
                        return null;
                    }
                    // The entity-id fields are selected on top of the visible fields; for example,
                    // fields [a, b] plus set {c} give the select string "a,b,c".
                    selectFields.addAll(dto.getFieldEntityIdSet());
                    // The row limit is 10 in preview and -1 otherwise, and orderBys is passed
                    // straight to the query here. The data set stays open, and the caller closes
                    // the returned data set.
                    DataSet dataSet = orm.queryDataSet("kd.fi.psa.dataservice.FAFDataServicePreviewListPlugin", dto.getEntityNumber(),
                            String.join(",", selectFields), filters.isEmpty() ? new QFilter[]{qFilter} : filters.toArray(new QFilter[0]), orderBys, preview ? 10 : -1);
                    // FAFDataChangeFunction gets the query's row meta, the DTO's type-change
                    // and field-name maps, and a flag that is true outside preview.
                    return dataSet.map(new FAFDataChangeFunction(dataSet.getRowMeta(), dto.getChangeFieldTypeMap(), dto.getFieldNameMap(), !preview));
                } else {
                    List<String> selectFields = new ArrayList<>(dto.getGroupAndAggregateFieldList());
                    if (selectFields.isEmpty()) {
                        return null;
                    }
                    selectFields.addAll(dto.getFieldEntityIdSet());
                    // Unlike the detail query, no order and no row limit are passed here, because
                    // sorting and the preview cap must apply to the aggregated rows rather than to
                    // the raw rows.
                    DataSet dataSet = orm.queryDataSet("kd.fi.psa.dataservice.FAFDataServicePreviewListPlugin", dto.getEntityNumber(),
                            String.join(",", selectFields), filters.isEmpty() ? new QFilter[]{qFilter} : filters.toArray(new QFilter[0]), null);
                    DataSet changeDataSet = dataSet.map(new FAFDataChangeFunction(dataSet.getRowMeta(), dto.getChangeFieldTypeMap(), dto.getFieldNameMap(), !preview));
                    // With group-by fields, rows are grouped by those fields. With none,
                    // groupBy is called without fields, giving one group over all rows, so
                    // every aggregate collapses to a single row.
                    final GroupbyDataSet groupbyDataSet;
                    if (!dto.getGroupByFieldList().isEmpty()) {
                        groupbyDataSet = changeDataSet.groupBy(dto.getGroupByFieldList().toArray(new String[0]));
                    } else {
                        groupbyDataSet = changeDataSet.groupBy();
                    }
                    // Each aggregate call returns a GroupbyDataSet to chain on, so the
                    // reassignment adds one aggregate per map entry, in the map's iteration
                    // order.
                    GroupbyDataSet groupbyDataSet2 = groupbyDataSet;
                    if (!dto.getAggregateMap().isEmpty()) {
                        for (Map.Entry<String, String> aggrMap : dto.getAggregateMap().entrySet()) {
                            String value = aggrMap.getValue();
                            // Codes outside 0 to 3 match no case and add no aggregate for that
                            // field; for example, {amount:"0", qty:"2"} yields sum(amount) and
                            // max(qty).
                            switch (value) {
                                case "0":
                                    //sum
                                    groupbyDataSet2 = groupbyDataSet2.sum(aggrMap.getKey());
                                    break;
                                case "1":
                                    //avg
                                    groupbyDataSet2 = groupbyDataSet2.avg(aggrMap.getKey());
                                    break;
                                case "2":
                                    //max
                                    groupbyDataSet2 = groupbyDataSet2.max(aggrMap.getKey());
                                    break;
                                case "3":
                                    //min
                                    groupbyDataSet2 = groupbyDataSet2.min(aggrMap.getKey());
                                    break;
                            }
                        }
                    }
                    // finish turns the grouping and aggregates into a plain DataSet that can
                    // be sorted and cut.
                    DataSet finish = groupbyDataSet2.finish();
                    // orderBys is a comma-separated list; for example, "a,b" becomes the sort
                    // fields ["a","b"].
                    if (orderBys != null) {
                        finish = finish.orderBy(orderBys.split(","));
                    }
                    // top(10) runs after sorting, so a preview shows the first ten groups in
                    // sort order.
                    if (preview) {
                        finish = finish.top(10);
                    }
                    return finish;
                }
            } catch (Exception e) {
                // Any failure on the ORM path is logged with its stack trace and rethrown as
                // KDBizException carrying the original message and cause.
                logger.error("fi-psa-dataservice_DataServiceQueryHelper: " + ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new KDBizException(new ErrorCode("", e.getMessage()), e.getMessage(), e);
            }
        } else if ("1".equals(dataSource)) {
            FAFIndex fasindex = null;
            try {
                fasindex = buildFasIndex(dto.getMixParams());
                // commit submits the index for calculation and returns a result map whose
                // "cacheId" entry names the cached data set read below.
                Map<String, Object> map = FAFIndexServiceFactory.getCalculateService().commit(fasindex, 20);
                map.put("fasindex", fasindex);
                String chacheId = (String) map.get("cacheId");
                // The cached result becomes a regular DataSet under a new Algo context. An
                // AlgoException from any step here is reported as an expired calculation result
                // with a request to retry.
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(chacheId);
                DataSet dataset = cacheDataSet.toDataSet(Algo.create("FAFDataServicePreviewListPlugin"), false);
                if (orderBys != null) {
                    dataset = dataset.orderBy(orderBys.split(","));
                }
                // limit(0, n) keeps the first n rows after sorting: 10 in preview, otherwise 3000.
                if (preview) {
                    dataset = dataset.limit(0, 10);
                } else {
                    //普通报表默认分页数3000
                    dataset = dataset.limit(0, 3000);
                }
                return dataset;
            } catch (AlgoException ex) {
                throw new KDBizException(ResManager.loadKDString("计算结果集失效，请重试。", "FAFIndexTestRptListPlugin_0", "fi-psa-formplugin"));
            } catch (Exception ex) {
                // Other failures are logged under the "[faf]index,calc" tag and rethrown as
                // KDBizException with the original message.
                LogFactory.getLog(DataServiceQueryHelper.class).error("[faf]index,calc", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
        // Reached only for data source codes other than 0, 1 and 2.
        return null;
    }

    /**
     * Expects customParam to carry "pkValue" and "comparisontype", as put there by
     * getDataServiceData, plus the "params" and "matchs" entries from fillDimensionSetting.
     * calculateMix receives the whole map.
     */
    public static FAFIndex buildFasIndex(Map<String, Object> customParam) {
        String comparisontype = (String) customParam.get("comparisontype");
        FAFIndex fasindex = FAFIndexDynamicObject.create(customParam.get("pkValue")).calculateMix(customParam, comparisontype);
        //默认不需要计算过程
        String includeProcess = (String) customParam.get("includeProcess");
        // The value is cast to String, and only the literal "false" turns the calculation process
        // off; a missing key leaves the index's own setting unchanged.
        if ("false".equals(includeProcess)) {
            fasindex.setIncludeProcess(false);
        }
        return fasindex;
    }

    /**
     * 填充维度配置
     *
     * @param customParam            结果
     * @param dataService            数据服务
     * @param modelId                需要查询的维度模型id
     * @param serializeToBase64Param 配置值是否转换成base64
     * @return 错误信息，成功时为空字符串
     */
    public static String fillDimensionSetting(Map<String, Object> customParam, DynamicObject dataService, Long modelId, boolean serializeToBase64Param) {
        // Builds inMap, keyed by dimension id in insertion order and holding the allowed value ids
        // per dimension, and matchs, with one map per matching rule. Every selected field that is
        // a dimension of the model is first seeded with an empty array, and filter rows then
        // overwrite it. Returns at the first matching row without a variable, leaving customParam
        // untouched.
        String result = "";
        DynamicObjectCollection entrys = dataService.getDynamicObjectCollection("entry_filter");
        //复合取数参数
        Map<Long, Object[]> inMap = new LinkedHashMap<>(entrys.size());
        //匹配条件dimension->compareType
        List<Map<String, Object>> matchs = new ArrayList<>(2);
        //先把维度值都设置为空
        List<Object> pkIds = FAFIndexBusinessHelper.loadAllDimensionIds(modelId);
        //筛选需要的维度

        List<String> selectFields = dataService.getDynamicObjectCollection("entry_field").stream().filter(x -> StringUtils.isNotBlank(x.getString("fieldnumber"))).map(d -> d.getString("fieldnumber")).collect(Collectors.toList());
        // Only dimensions that belong to the model and whose number is among the selected field
        // numbers are loaded, from cache.
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("psa_dimension",
                new QFilter[]{new QFilter("id", "in", pkIds).and("number", "in", selectFields)});
        // Maps dimension number to id; Collectors.toMap throws IllegalStateException if two loaded
        // dimensions share a number.
        Map<String, Long> dimensionNumberMap = dimensionMap.entrySet().stream().collect(Collectors.toMap(x -> x.getValue().getString("number"), x -> x.getValue().getLong("id")));
        // Seeds each selected field with an empty value list; for example, fields [org, period]
        // with ids 11 and 12 give {11: [], 12: []}.
        for (String selectField : selectFields) {
            Long dimensionId = dimensionNumberMap.get(selectField);
            if (dimensionId != null) {
                inMap.put(dimensionId, new String[0]);
            }
        }
        // Rows without a dimension are skipped, and each comparison type below overwrites the
        // seeded entry for its dimension.
        for (DynamicObject entry : entrys) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension != null) {
                String compareType = entry.getString("comparetype");
                // An "in" row stores the parsed value ids, so valueids_tag ",5,7" becomes
                // ["5","7"].
                if (FAFParamsCompareEnum.COMPARE_IN_0.eq(compareType)) {
                    inMap.put(dimension.getLong("id"), parseFEvalueIds(entry));
                } else if (FAFParamsCompareEnum.COMPARE_DATE_BETWEEN_AND_1.eq(compareType)) {
                    //日期区间直接放到匹配条件里面
                    inMap.put(dimension.getLong("id"), new String[0]);
                    // A date-range row keeps an empty value list in inMap and moves the parsed ids
                    // into a match entry holding dimensionid, comparetype and variable.
                    Map<String, Object> match = new HashMap<>(3);
                    match.put("dimensionid", dimension.getLong("id"));
                    match.put("comparetype", compareType);
                    match.put("variable", parseFEvalueIds(entry));
                    matchs.add(match);
                    inMap.put(dimension.getLong("id"), new String[0]);
                } else if (FAFParamsCompareEnum.COMPARE_MATCHING_A.eq(compareType)) {
                    //匹配变量
                    String matchvariable = entry.getString("valueids_tag");
                    // A matching row needs a variable name in valueids_tag, and the name is stored
                    // whole as a one-element array rather than split on commas.
                    if (StringUtils.isNotEmpty(matchvariable)) {
                        inMap.put(dimension.getLong("id"), new String[0]);
                        Map<String, Object> match = new HashMap<>(3);
                        match.put("dimensionid", dimension.getLong("id"));
                        match.put("comparetype", compareType);
                        match.put("variable", new Object[]{matchvariable});
                        //匹配条件
                        matchs.add(match);
                    } else {
                        // The message names the dimension and is returned at once, so neither
                        // params nor matchs is written for this call.
                        result = String.format(ResManager.loadKDString("维度“%s”匹配变量的值不能为空。", "DataServiceQueryHelper_0", "fi-psa-business"), dimension.getString("name"));
                        return result;
                    }
                }
            }
        }
        // With serializeToBase64Param true, both values are stored as Base64 strings of their
        // serialised form; otherwise the map and list themselves are stored, which is what
        // getDataServiceData requests.
        customParam.put("params", serializeToBase64Param ? SerializationUtils.serializeToBase64(inMap) : inMap);
        customParam.put("matchs", serializeToBase64Param ? SerializationUtils.serializeToBase64(matchs) : matchs);
        return result;
    }

    /**
     * Drops one leading comma from valueids_tag, then splits on commas, and an empty tag gives an
     * empty array. For example, ",3,4" gives ["3","4"]. String.split drops trailing empty strings,
     * so "3,4," also gives ["3","4"].
     */
    public static Object[] parseFEvalueIds(DynamicObject entry) {
        String string = entry.getString("valueids_tag");
        String[] split;
        if (StringUtils.isNotEmpty(string)) {
            if (string.startsWith(",")) {
                string = string.substring(1);
            }
            split = string.split(",");
        } else {
            split = new String[0];
        }
        return split;
    }

    /**
     * 获取指标对应的报表列
     *
     * @param fasindex fasindex
     * @param rowMeta  rowMeta
     * @return 报表列
     */
    public static List<ReportColumn> getFasIndexColumns(FAFIndex fasindex, RowMeta rowMeta) {
        // Creates one ReportColumn per rowMeta field, in field order. BigDecimal, Integer and
        // underscore-prefixed fields become numeric columns: BigDecimal maps to decimal, any other
        // field in that branch to integer, each with a scale. All other fields become text
        // columns, refined by the index dimension whose number equals the field name.
        List<ReportColumn> allColumns = new ArrayList<>(10);
        int fieldCount = rowMeta.getFieldCount();
        List<DynamicObject> dimensions = fasindex.getDimensions();
        // Keyed by dimension number so text fields can find their dimension by name; toMap throws
        // if two dimensions share a number.
        Map<String, DynamicObject> dimensionMap = dimensions.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), o -> o));
        Map<String, FAFIndex> allIndexMap = fasindex.getAllIndexMap();
        // 动态加列
        for (int i = 0; i < fieldCount; ++i) {
            Field field = rowMeta.getField(i);
            // 列标识
            String fieldName = field.getName();
            String sqlType = field.getDataType().getSql();
            // 列标题
            String caption = field.getAlias();
            ReportColumn reportColumn;
            if ("BigDecimal".equals(sqlType) || "Integer".equals(sqlType) || fieldName.startsWith("_")) {
                reportColumn = new ReportColumn();
                reportColumn.setFieldKey(fieldName);
                if ("BigDecimal".equals(sqlType)) {
                    reportColumn.setFieldType("decimal");
                } else {
                    reportColumn.setFieldType("integer");
                }
                // 特殊对比指标
                String comparisonFieldCaption = FAFComparisonEnum.getCaption(fasindex.getIndexName(), fieldName);
                int precision = 0;
                if (comparisonFieldCaption != null) {
                    // 是不是基础对比指标
                    caption = comparisonFieldCaption;
                    precision = fasindex.getScale();
                } else {
                    // Otherwise the field name is looked up as an index key. If the name starts
                    // with a comparison prefix, the prefix is stripped, the rest is looked up
                    // instead, and the prefix's description is appended to the caption. The loop
                    // does not break, so the last matching prefix in enum order wins.
                    FAFIndex index = allIndexMap.get(field.getName());
                    String endfix = "";
                    FAFComparisonMetaEnum[] values = FAFComparisonMetaEnum.values();
                    for (FAFComparisonMetaEnum cmeta : values) {
                        boolean comparison = fieldName.startsWith(cmeta.getPrefix());
                        if (comparison) {
                            index = allIndexMap.get(fieldName.substring(cmeta.getPrefix().length()));
                            endfix = cmeta.getDescription();
                        }
                    }
                    // Fields that resolve to no index keep their alias as caption and take the
                    // main index's scale.
                    if (index != null) {
                        caption = index.getIndexName() + endfix;
                        precision = index.getScale();
                    } else {
                        precision = fasindex.getScale();
                    }
                }
                reportColumn.setScale(precision);
                reportColumn.setZeroShow(true);
            } else {
                // Non-numeric fields default to text with the field alias as caption. A matching
                // dimension replaces the caption with its name and chooses the column type from
                // its dimension type.
                reportColumn = new ReportColumn();
                // 数据的列标识key;记录组件取值的key
                reportColumn.setFieldKey(field.getName());
                reportColumn.setFieldType("text");
                DynamicObject dimension = dimensionMap.get(fieldName);
                if (dimension != null) {
                    caption = dimension.getString("name");
                    String dimensiontype = dimension.getString("dimensiontype");
                    // Basedata dimensions point the column at the entity named by the dimension
                    // source's number; assistant-data dimensions point at
                    // bos_assistantdata_detail.
                    if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
                        reportColumn.setFieldType("basedata");
                        reportColumn.setEntityId(dimension.getDynamicObject("dimensionsource").getString("number"));
                    } else if (FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
                        // 辅助资料处理
                        reportColumn.setFieldType("basedata");
                        reportColumn.setEntityId("bos_assistantdata_detail");
                    } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
                        reportColumn.setFieldType("date");
                    } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
                        // Enum dimensions replace the plain column with a combo column showing
                        // item titles. The dimension's value map items are set on the column and
                        // on a ComboProp named after the field.
                        ComboReportColumn comboColumn = new ComboReportColumn();
                        comboColumn.setFieldKey(field.getName());
                        comboColumn.setFieldType("combofield");
                        comboColumn.setComboShowStyle(ComboPropShowStyle.Title.getValue());
                        List<ValueMapItem> comboItems = FAFDimensionHelper.getValueMapItems(dimension);
                        comboColumn.setComboItems(comboItems);
                        ComboProp property = new ComboProp();
                        property.setName(fieldName);
                        property.setComboItems(comboItems);
                        comboColumn.setFieldProperty(property);
                        reportColumn = comboColumn;
                    }
                }
            }
            // 列标题
            reportColumn.setCaption(new LocaleString(caption));
            allColumns.add(reportColumn);
        }
        return allColumns;
    }

    /**
     * 根据id获取数据服务数据
     *
     * @param dataServiceId 数据服务id
     * @param paramMap      入参
     * @return 数据服务数据
     */
    public static TdaDesignData getDataServiceData(Long dataServiceId, Map<String, Object> paramMap) {
        // Never throws: any failure is logged and the TdaDesignData is returned as filled so far,
        // possibly empty. Data source 1 first builds mix params and describes columns from the
        // calculated row meta. Sources 0 and 2 describe columns from the DTO's fields. Rows are
        // then read through getDataServiceDataSet without preview.
        TdaDesignData data = new TdaDesignData();
        try {
            logger.info("DataServiceQueryHelper.getDataServiceData paramMap:" + paramMap);
            DynamicObject dataService = BusinessDataServiceHelper.loadSingleFromCache(dataServiceId, "psa_dataservice");
            // If buildDataServiceQueryDTO returns null, the data is returned empty.
            DataServiceQueryDTO queryDTO = DataServiceQueryDTO.buildDataServiceQueryDTO(dataService);
            if (queryDTO != null) {
                String dataSource = queryDTO.getDataSource();
                if ("1".equals(dataSource)) {
                    //索引模型
                    Map<String, Object> mixParams = new HashMap<>(10);
                    //填充维度配置
                    String filled = fillDimensionSetting(mixParams, dataService, queryDTO.getModelOrIndexId(), false);
                    if (StringUtils.isNotBlank(filled)) {
                        throw new KDBizException(filled);
                    }
                    mixParams.put("pkValue", queryDTO.getModelOrIndexId());
                    mixParams.put("comparisontype", dataService.getString("comparisontypes"));
                    //默认不需要计算过程
                    mixParams.put("includeProcess", Boolean.FALSE.toString());
                    queryDTO.setMixParams(mixParams);
                }
                // Each dataIndex entry is [field key, caption, field type, false], and its size
                // later bounds how many values of each row are kept.
                List<Object[]> dataIndex = null;
                Map<Long, String> fasIndexMap = null;
                // 索引主键在fas动态列实现中是第几列
                int indexPkIndex = -1;
                // The index is built and committed here only to obtain rowMeta;
                // getDataServiceDataSet builds and commits it again to fetch the rows.
                if ("1".equals(dataSource)) {
                    FAFIndex fasIndex = DataServiceQueryHelper.buildFasIndex(queryDTO.getMixParams());
                    Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasIndex, 20);
                    RowMeta rowMeta = (RowMeta) commit.get("rowMeta");
                    List<ReportColumn> fasIndexColumns = DataServiceQueryHelper.getFasIndexColumns(fasIndex, rowMeta);
                    dataIndex = new ArrayList<>(fasIndexColumns.size());
                    Map<String, String> fieldTypeMap = queryDTO.getFieldTypeMap();
                    for (ReportColumn fasIndexColumn : fasIndexColumns) {
                        // Date columns take their type from the DTO's field type map by field key;
                        // all other columns map the report column's own type, such as decimal or
                        // basedata.
                        if (fasIndexColumn.getFieldType().equals("date")) {
                            dataIndex.add(new Object[]{fasIndexColumn.getFieldKey(), fasIndexColumn.getCaption().getLocaleValue(), DataServiceTypeEnum.getQingFieldType(fieldTypeMap.get(fasIndexColumn.getFieldKey())), false});
                        } else {
                            dataIndex.add(new Object[]{fasIndexColumn.getFieldKey(), fasIndexColumn.getCaption().getLocaleValue(), DataServiceTypeEnum.getQingFieldTypeByRpFieldType(fasIndexColumn.getFieldType()), false});
                        }
                    }
                    data.setDataindex(dataIndex);
                } else if ("0".equals(dataSource) || "2".equals(dataSource)) {
                    //基础明细模型、指标模型
                    queryDTO.initQFilter(paramMap);
                    if ("2".equals(dataSource)) {
                        //指标模型
                        DynamicObject indexModel = BusinessDataServiceHelper.loadSingleFromCache(dataService.get("indexmodel_id"),
                                "psa_indexmodel");
                        fasIndexMap = indexModel.getDynamicObjectCollection("indexentry").stream()
                                .collect(Collectors.toMap(x -> x.getLong("index.id"), x -> x.getString("index.name")));
                    }
                    List<String> selectFields;
                    // Makes the same choice as getDataServiceDataSet, detail fields without
                    // grouping and grouped fields otherwise, so dataIndex lines up with the
                    // queried columns.
                    if (queryDTO.getGroupAndAggregateFieldList().isEmpty()) {
                        //明细
                        selectFields = queryDTO.getFieldNumberList();
                    } else {
                        //聚合分组
                        selectFields = queryDTO.getGroupAndAggregateFieldList();
                    }
                    Map<String, String> fieldNameMap = queryDTO.getFieldNameMap();
                    Map<String, String> fieldTypeMap = queryDTO.getFieldTypeMap();
                    dataIndex = new ArrayList<>(selectFields.size());
                    int i = 0;
                    for (String field : selectFields) {
                        dataIndex.add(new Object[]{field, fieldNameMap.get(field), DataServiceTypeEnum.getQingFieldType(fieldTypeMap.get(field)), false});
                        // Records the position of index_pk so each row's index key can be swapped
                        // for its name.
                        if ("2".equals(dataSource) && "index_pk".equals(field)) {
                            indexPkIndex = i;
                        }
                        i++;
                    }
                    data.setDataindex(dataIndex);
                }
                if (dataIndex != null) {
                    int size = dataIndex.size();
                    List<Object[]> rows = new ArrayList<>(10);
                    // Uses the non-preview query, so data source 1 yields at most 3000 rows and
                    // ORM sources have no limit. A null data set leaves the rows unset.
                    try (DataSet dataServiceDataSet = DataServiceQueryHelper.getDataServiceDataSet(queryDTO, false)) {
                        if (dataServiceDataSet != null) {
                            while (dataServiceDataSet.hasNext()) {
                                Row next = dataServiceDataSet.next();
                                Object[] values = ((AbstractRow) next).values();
                                // Queries also select the entity-id fields that
                                // getDataServiceDataSet appends, so values past the described
                                // columns are cut off; for example, 3 described columns and 4 row
                                // values keep the first 3.
                                if (values.length > size) {
                                    values = Arrays.copyOfRange(values, 0, size);
                                }
                                // Replaces the key in the index_pk column with the index name from
                                // fasIndexMap, or with null when the key is not in the map.
                                if (indexPkIndex >= 0 && fasIndexMap != null) {
                                    values[indexPkIndex] = fasIndexMap.get(values[indexPkIndex]);
                                }
                                rows.add(values);
                                data.setRows(rows);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors, including a fillDimensionSetting message thrown above, are logged and not
            // rethrown, so the partly filled data is returned.
            logger.error("DataServiceQueryHelper.getDataServiceData :" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return data;
    }
}
