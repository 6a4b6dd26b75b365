/*
 * Runs analysis-model queries against the model's summary table and hands back a cached result.
 * Dimension filters and output columns are built from the model's dimensions and measures, and the
 * rule filter from an elementary root index is appended. A first pass counts matches and keeps up
 * to N ids. A second pass selects the chosen columns for those ids and caches the dataset. The
 * caller receives the cache id, the full match count and the column list. Errors are logged and
 * returned as a failed result instead of being thrown.
 */
package kd.fi.psa.business.base.dataquery.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.dataquery.dto.DataColumn;
import kd.fi.psa.business.base.dataquery.dto.DataQueryParam;
import kd.fi.psa.business.base.dataquery.dto.DataQueryResult;
import kd.fi.psa.business.base.fas.index.model.FAFElementaryIndex;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.bservice.BusinessCRCondition;
import kd.fi.psa.common.base.model.anamodel.Measure;
import kd.fi.psa.common.base.model.anasystem.Dimension;

/**
 * 分析系统业务模型数据查询服务
 *
 */
public class ModelDataService {

    private final static Log logger = LogFactory.getLog(ModelDataService.class);

    /**
     * Passed as the algo key to both queryDataSet calls.
     */
    private final static String ALGO = ModelDataService.class.getName();

    /**
     * Serves two purposes: the id cap when no top is given, and the match count above which an
     * unbounded query is refused.
     */
    public final static int MAX_COUNT = 100000;


    /**
     * 查询汇总表分析模型数据
     */
    public DataQueryResult querySummaryData(DataQueryParam param) {
        try {
            // A non-null validation result is a ready failure and is returned as is.
            DataQueryResult result = param.validate();
            if (result!=null) {
                return result;
            }
            // 分析模型对应汇总表的实体
            String summaryEntityNum = param.getModelBusinessDynamic().getTableNumber();
            // item1 holds the output columns in order and item2 holds the per-dimension "in"
            // filters.
            Tuple<List<DataColumn>, QFilter[]> fieldQFiltersTuple = this.buildQueryFieldFilters(param);
            List<DataColumn> dataColumns = fieldQFiltersTuple.item1;
            List<String> fields = dataColumns.stream().map(DataColumn::getNumber).collect(Collectors.toList());
            QFilter[] originQFilters = fieldQFiltersTuple.item2;
            logger.info("filters: {}", Arrays.toString(originQFilters));
            // 挂接要素的维度取值规则转换为查询条件
            FAFIndex fafIndex = param.getFafIndex().getRoot();
            // Only an elementary root index contributes a dimension-rule filter. Other index
            // types, a null condition or a null QFilter add nothing.
            if (fafIndex instanceof FAFElementaryIndex) {
                BusinessCRCondition crCondition = ((FAFElementaryIndex) fafIndex).getCrCondition();
                if (crCondition != null) {
                    QFilter dimQFilter = crCondition.getConditionQFilter();
                    if (dimQFilter != null) {
                        originQFilters = ArrayUtils.add(originQFilters, dimQFilter);
                        logger.info("after add dimFilters: {}", Arrays.toString(originQFilters));
                    }
                }
            }
            Tuple<Integer, List<Long>> topNIdsTuple = this.queryTopNIds(summaryEntityNum, originQFilters, param.getTop());
            int totalCount = topNIdsTuple.item1;
            // 未指定条数且数据量超限时不执行查询
            if (param.getTop()<=0 && totalCount>MAX_COUNT) {
                return DataQueryResult.fail("9", ResManager.loadKDString("查询的数据量太大，请缩小查询条件范围。","ModelDataService_0","fi-psa-business"));
            }
            List<Long> topNIds = topNIdsTuple.item2;
            result = DataQueryResult.success();
            // 执行查询并缓存
            try (DataSet dataSet = ORM.create().queryDataSet(ALGO, summaryEntityNum, String.join(",", fields), new QFilter("id", "in", topNIds).toArray())) {
                CachedDataSet cachedDataSet = dataSet.cache(new CacheHint());
                result.setDataCacheId(cachedDataSet.getCacheId());
            }
            // The total is the full match count, not the number of cached rows, so callers can
            // tell when results were cut at top.
            result.setTotal(totalCount);
            result.setColumns(dataColumns);
            return result;
        } catch (Exception e) {
            logger.error("querySummaryData error", e);
            return DataQueryResult.fail(e.getMessage());
        }
    }

    private Tuple<Integer, List<Long>> queryTopNIds(String summaryEntityNum, QFilter[] qFilters, int topN) {
        // 查询明细行，只获取明细数和前N条ID
        if (topN<=0)
            topN = MAX_COUNT;
        int totalCount = 0;
        List<Long> topNIds = new ArrayList<>(topN);
        try (DataSet dataSet = ORM.create().queryDataSet(ALGO, summaryEntityNum, "id", qFilters)) {
            // Every matching row is read so the count is exact, but ids stop being kept after
            // topN. Five matches with topN 2 give count 5 and two ids.
            for (Row row : dataSet) {
                totalCount++;
                if (totalCount<=topN) {
                    topNIds.add(row.getLong("id"));
                }
            }
        }
        return Tuple.create(totalCount, topNIds);
    }

    /**
     * 构建查询字段、查询条件
     */
    private Tuple<List<DataColumn>, QFilter[]> buildQueryFieldFilters(DataQueryParam param) {
        Set<String> excludeDimNums = new HashSet<>();
        if (StringUtils.isNotEmpty(param.getExcludeDimNums())) {
            // The exclusion list is split on commas without trimming, so the entries must match
            // dimension numbers exactly.
            String[] dimNums = param.getExcludeDimNums().split(",");
            excludeDimNums.addAll(Arrays.asList(dimNums));
        }
        Collection<Dimension> allDims = param.getAnalysisModelDimension().getDimensionMap().values();
        List<DataColumn> columns = new ArrayList<>(allDims.size() * 2);
        List<QFilter> qFilters = new ArrayList<>(allDims.size());
        for (Dimension dimension : allDims) {
            String dimNumber = dimension.getNumber();
            // 维度条件
            if (param.getDimFilters() != null) {
                Object[] dimValues = param.getDimFilters().get(dimNumber);
                // A null or empty value array means the dimension is unfiltered.
                if (dimValues != null && dimValues.length != 0) {
                    qFilters.add(new QFilter(dimNumber, "in", dimValues));
                }
            }
            // 过滤掉的不参与列选择
            if (!excludeDimNums.contains(dimNumber)) {
                DataColumn column = new DataColumn();
                String columnNumber = dimNumber;
                // 自定义类型的有belongorg.name这种写法
                if (dimension.getDimensionType().isDataBaseType() && StringUtils.isNotEmpty(dimension.getNameProperty())) {
                    columnNumber = dimNumber + "." + dimension.getNameProperty();
                }
                column.setNumber(columnNumber);
                column.setName(dimension.getName());
                columns.add(column);
            }
        }

        List<Measure> allOrdMeasures = param.getAnalysisModelMeasure().getOrdMeasureList();
        // 指定度量字段
        if(StringUtils.isNotEmpty(param.getMeasureNumbers())) {
            String[] specifyMeasureNums = param.getMeasureNumbers().split(",");
            Set<String> specifyMeasureNumSet = new HashSet<>(Arrays.asList(specifyMeasureNums));
            // Without a measure list every ordinary measure is kept. With one, measures whose
            // numbers are not listed are removed, and unknown numbers are ignored.
            allOrdMeasures.removeIf(measure -> !specifyMeasureNumSet.contains(measure.getNumber()));
        }
        // Measure columns are appended after all dimension columns, which fixes the column order
        // of the second query.
        allOrdMeasures.forEach(measure -> {
            DataColumn measureColumn = new DataColumn();
            measureColumn.setNumber(measure.getNumber());
            measureColumn.setName(measure.getName());
            columns.add(measureColumn);
        });
        return Tuple.create(columns, qFilters.toArray(new QFilter[0]));
    }
}
