/*
 * Map step that rounds each measure column of an analysis model to the scale configured for that
 * measure. The constructor loads the model from cache and collects its measure numbers. It then
 * asks FAFMeasureHelper for their scales and keys each scale by the measure's column position in
 * the row meta. map applies HALF_UP rounding at each of those positions.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.helper.FAFMeasureHelper;

/**
 * 报表、查看，对度量数据进行精度处理
 */
public class FAFReportPrecisionFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Maps a column index to a scale; an index of -1 marks a measure that is not a column of the
     * row, and map skips it.
     */
    private final Map<Integer, Integer> precisionMap;

    public FAFReportPrecisionFunction(RowMeta rowMeta, Long anaModelId) {
        this.setSourceRowMeta(rowMeta);

        //获取分析模型的精度配置
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "psa_analysismodel");
        List<String> measureNumberList = analysisModel.getDynamicObjectCollection("measure_entry").stream()
                .map(x -> x.getDynamicObject("measure").getString("number"))
                .collect(Collectors.toList());
        Map<String, Integer> measureScaleMap = FAFMeasureHelper.getMeasureScaleMap(analysisModel.getLong("analysis_system_id"), measureNumberList);
        precisionMap = measureScaleMap.entrySet().stream().collect(Collectors.toMap(
                entry -> sourceRowMeta.getFieldIndex(entry.getKey(), false),
                Map.Entry::getValue, (a, b) -> a
        ));
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow)row).values();
        if (precisionMap != null) {
            for (Map.Entry<Integer, Integer> entry : precisionMap.entrySet()) {
                Integer index = entry.getKey();
                if (index != -1) {
                    // Values that are not BigDecimal are parsed from their string form, and null
                    // becomes zero. At scale 2, null gives 0.00 and 1.235 gives 1.24.
                    if (rowValues[index] instanceof BigDecimal) {
                        rowValues[index] = (((BigDecimal) rowValues[index]).setScale(entry.getValue(), RoundingMode.HALF_UP));
                    } else {
                        rowValues[index] = (new BigDecimal(rowValues[index] == null ? "0" : rowValues[index].toString())).setScale(entry.getValue(), RoundingMode.HALF_UP);
                    }
                }
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
