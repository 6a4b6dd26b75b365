/*
 * Links an analysis model's summary rows to its detail rows through their shared dimension values.
 * create builds the dimension and measure descriptions and the table handles from one model
 * record, and every query reads from those; the private constructor makes create the only way to
 * get a filled instance. Going from summary to detail, a summary row's dimension values become
 * equality filters on the detail table. Going back, a detail row's values become filters on the
 * summary table, where more than one hit is an error.
 */
package kd.fi.psa.business.base.dataquery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelDimension;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.base.model.anamodel.BaseAnalysisModel;

/**
 * 模型汇总明细数据解析
 */
public class ModelDataTracer {

    private static final Log logger = LogFactory.getLog(ModelDataTracer.class);

    private AnalysisModelDimension analysisModelDimension;

    private AnalysisModelMeasure analysisModelMeasure;

    private ModelBusinessDynamic modelBusinessDynamic;

    private DimensionValueParser dimensionValueParser;

    private ModelDataTracer() {
    }

    /**
     * Fetches the model record through queryAssertExist, then delegates to the record-based
     * factory.
     */
    public static ModelDataTracer create(Long modelId) {
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        return create(analysisModel);
    }

    public static ModelDataTracer create(DynamicObject analysisModel) {
        //实体化分析模型
        ModelDataTracer tracer = new ModelDataTracer();
        tracer.analysisModelDimension = new AnalysisModelDimension(analysisModel);
        tracer.analysisModelMeasure = new AnalysisModelMeasure(analysisModel);
        tracer.modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
        // The parser shares this dimension description, so the filters use the same dimensions
        // that buildSelectSummaryFields selects.
        tracer.dimensionValueParser = new DimensionValueParser(tracer.analysisModelDimension);

        return tracer;
    }

    /**
     * 构建组合汇总行的维度qf
     */
    public QFilter[] buildSummaryDimQFilter(List<Long> summaryIds) {
        if (ObjectUtils.isEmpty(summaryIds)) {
            return null;
        }
        QFilter qFilter = null;
        for (Long summaryId : summaryIds) {
            DynamicObject summaryData = querySummaryData(summaryId, null);
            QFilter[] currentFilters = dimensionValueParser.buildDimQFilter(summaryData);
            if (ObjectUtils.isEmpty(currentFilters)) {
                continue;
            }
            QFilter currentFilter = currentFilters[0];
            for (int i = 1; i < currentFilters.length; i++) {
                currentFilter = currentFilter.and(currentFilters[i]);
            }

            if (qFilter == null) {
                qFilter = currentFilter;
            } else {
                qFilter = qFilter.or(currentFilter);
            }
        }
        if (qFilter == null || ObjectUtils.isEmpty(qFilter)) {
            return null;
        }
        return qFilter.toArray();
    }

    /**
     * 查询汇总行
     */
    public DynamicObject querySummaryData(Long summaryId, Object periodValue) {
        if (summaryId == null || summaryId == 0) {
            throw new KDBizException("summaryId must not be null or zero");
        }
        String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
        String selectFields = buildSelectSummaryFields();
        QFilter qFilter = new QFilter("id", "=", summaryId);
        if (periodValue != null) {
            qFilter = qFilter.and(analysisModelDimension.getPeriodDim().getNumber(), "=", periodValue);
        }
        return BusinessDataServiceHelper.loadSingle(summaryEntityNumber, selectFields, new QFilter[]{qFilter});
    }

    /**
     * 根据明细行ID查询明细行对应的汇总行
     */
    public DynamicObject querySummaryByDetailId(Long detailId) {
        QFilter[] dimQFilters = buildDetailDimQFilter(detailId);
        //异常数据，空明细
        if (dimQFilters == null) {
            return null;
        }
        String summaryEntityNumber = modelBusinessDynamic.getTableNumber();
        String selectFields = buildSelectSummaryFields();
        // Loads at most two rows. That is enough for singletonSummary to tell a unique match from
        // a duplicated dimension combination without reading every duplicate.
        DynamicObject[] datas = BusinessDataServiceHelper.load(summaryEntityNumber, selectFields, dimQFilters, "", 2);
        return singletonSummary(datas);
    }

    //明细id -> 明细行 ->  关联的汇总数据过滤条件
    private QFilter[] buildDetailDimQFilter(Long detailId) {
        DynamicObject detailData = queryDetailById(detailId);
        return dimensionValueParser.buildDimQFilter(detailData);
    }


    /**
     * 根据汇总行，查找对应的明细行的id
     */
    public Object[] queryDetailIdsBySummaryData(DynamicObject summaryData) {
        QFilter[] qFilters = dimensionValueParser.buildDimQFilter(summaryData);
        //异常数据，空明细
        if (qFilters == null) {
            // A null summary row yields no filters, which is reported as an empty id array rather
            // than null.
            return new Object[]{};
        }
        return queryDetailIdsByDimQFilter(qFilters);
    }

    private Object[] queryDetailIdsByDimQFilter(QFilter[] dimQFilters) {
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        logger.info("query {} qFilters: {}", detailEntityNumber, Arrays.toString(dimQFilters));
        return QueryServiceHelper.queryPrimaryKeys(detailEntityNumber, dimQFilters, null, -1).toArray();
    }

    /**
     * 根据明细ID查询明细行的数据
     */
    public DynamicObject queryDetailById(Long detailId) {
        String detailEntityNumber = modelBusinessDynamic.getTableNumber_d();
        // Reads by primary key through the platform cache. The result feeds buildDimQFilter, which
        // returns null when no row is found.
        return BusinessDataServiceHelper.loadSingleFromCache(detailId, detailEntityNumber);
    }

    //数据结果转单个数据
    private DynamicObject singletonSummary(DynamicObject[] datas) {
        if (datas == null || datas.length == 0) {
            return null;
        } else if (datas.length == 1) {
            return datas[0];
        } else {
            //可能存在重复的汇总
            throw new KDBizException("found more than one summary data of the same combination of dimensions");
        }
    }

    // select维度和所有指标字段
    private String buildSelectSummaryFields() {
        // The field list starts with id, then the dimension numbers, then the measure numbers,
        // joined by commas. For example, dimensions org and period with measure amount give
        // "id,org,period,amount".
        List<String> fields = new ArrayList<>(16);
        fields.add("id");
        fields.addAll(analysisModelDimension.getDimensionNumberList());
        fields.addAll(analysisModelMeasure.getMeasureNumberList());
        return String.join(",", fields);
    }
}
