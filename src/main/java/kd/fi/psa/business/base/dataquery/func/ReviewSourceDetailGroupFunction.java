/*
 * Applies per-group rules to rows grouped by the surrounding reduce step and emits adjusted rows
 * with the source layout. Each row is classed by its datastatus: rows whose status enum reports
 * off-status have every ordinary measure negated, and the rest pass through unchanged, but only
 * when the group also holds at least one off-status row. A group with no non-off rows is dropped
 * unless reviewSourceDTO asks to show only the data before processing. All field reads and writes
 * go through one RowProcessor built on the source RowMeta, so the result meta is the source meta.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Collector;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.business.base.dataquery.dto.FAFReviewSourceDTO;
import kd.fi.psa.common.base.algo.RowProcessor;
import kd.fi.psa.common.base.enums.DataStatusEnum;
import kd.fi.psa.common.base.exception.ReportDataException;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;

/**
 * 求取上期指标要展示的最终明细
 * 1、状态为重估标记的单据，度量值取反方向的数据；
 * 2、存在重估标记的单据时，状态不为重估标记的单据直接用；
 * 3、若不是只展示重估标记前的数据，且没有非重估数据，则丢弃该组
 */
public class ReviewSourceDetailGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = 4123391406871994880L;

    /**
     * Resolves measure and status fields by name against the source row meta; used both to read
     * values and to write negated ones back.
     */
    private final RowProcessor sourceRowProcessor;

    private final List<String> ordMeasureNumbers;

    private final FAFReviewSourceDTO reviewSourceDTO;

    public ReviewSourceDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure,FAFReviewSourceDTO reviewSourceDTO) {
        setSourceRowMeta(rowMeta);
        this.sourceRowProcessor = new RowProcessor(rowMeta);
        // Only these ordinary measure fields are negated; other columns of an off-status row are
        // emitted untouched.
        this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
        this.reviewSourceDTO=reviewSourceDTO;
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        try {
            // 需要反向处理的重估行
            List<Row> offDetailRows = new ArrayList<>(1);
            // 普通取值的非重估行
            List<Row> otherDetailRows = new ArrayList<>(16);
            while (iter.hasNext()) {
                Row row = iter.next();
                // The status is read as a Long, and its decimal text is what
                // DataStatusEnum.getEnum matches.
                Long dataStatus = (Long)sourceRowProcessor.getValue("datastatus", row);
                DataStatusEnum dataStatusEnum = DataStatusEnum.getEnum(dataStatus.toString());
                if (dataStatusEnum.isOffDataStatus())
                    offDetailRows.add(row);
                else
                    otherDetailRows.add(row);
            }
            // The discard applies only when onlyShowProcessBefore is false; when it is true, a
            // group of only off-status rows still emits its negated rows.
            if (!this.reviewSourceDTO.isOnlyShowProcessBefore()&&CollectionUtils.isEmpty(otherDetailRows))
                // 只有重估标记，若不含明细，则丢弃
                return;
            // 收集反向数据
            for (Row row : offDetailRows) {
                Object[] rowValues = ((AbstractRow) row).values();
                for (String ordMeasureNum : this.ordMeasureNumbers) {
                    BigDecimal measureValue = (BigDecimal)sourceRowProcessor.getValue(ordMeasureNum, rowValues);
                    // Null measures stay null; others flip sign, so an amount of 100 on an
                    // off-status row is emitted as -100.
                    if (measureValue != null)
                        sourceRowProcessor.updateValue(ordMeasureNum, rowValues, measureValue.negate());
                }
                collector.collect(rowValues);
            }
            // 收集非重估数据
            if (!offDetailRows.isEmpty()) {
                for (Row row : otherDetailRows) {
                    Object[] rowValues = ((AbstractRow) row).values();
                    collector.collect(rowValues);
                }
            }
        } catch (Exception e) {
            // Any failure in the group, such as a cast or enum lookup error, surfaces as
            // ReportDataException.
            throw new ReportDataException(e);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
