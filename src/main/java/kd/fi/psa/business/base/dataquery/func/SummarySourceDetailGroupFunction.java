/*
 * Replaces the measures of each group's summary row with totals computed from that group's detail
 * rows. A row is the summary row when its collectstatus equals the COLLECT long code, and all
 * other rows are details. Only the rewritten summary row is emitted, and detail rows never reach
 * the collector. Groups missing either the summary or any details emit nothing. A second summary
 * row in one group throws, and the exception is rethrown as ReportDataException.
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
import kd.bos.exception.KDBizException;
import kd.fi.psa.common.base.algo.RowProcessor;
import kd.fi.psa.common.base.enums.FAFCollectStatusEnum;
import kd.fi.psa.common.base.exception.ReportDataException;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.base.util.NumberUtils;

public class SummarySourceDetailGroupFunction extends ReduceGroupFunctionWithCollector {

    private static final long serialVersionUID = -303791134270927820L;

    private final RowProcessor sourceRowProcessor;

    private final List<String> ordMeasureNumbers;

    public SummarySourceDetailGroupFunction(RowMeta rowMeta, AnalysisModelMeasure analysisModelMeasure) {
        setSourceRowMeta(rowMeta);
        this.sourceRowProcessor = new RowProcessor(rowMeta);
        this.ordMeasureNumbers = analysisModelMeasure.getOrdMeasureNumberList();
    }

    @Override
    public void reduce(Iterator<Row> iter, Collector collector) {
        try {
            List<Row> summaryRows = new ArrayList<>(1);
            List<Row> detailRows = new ArrayList<>(16);
            // 每组只允许一条汇总行，若有多条，则抛出异常
            while (iter.hasNext()) {
                Row row = iter.next();
                Long collectStatus = (Long)sourceRowProcessor.getValue("collectstatus", row);
                // The status is compared as a primitive long against the enum's long code, so
                // equal values match regardless of boxing.
                if (FAFCollectStatusEnum.COLLECT.getLongCode() == collectStatus.longValue()) {
                    if (summaryRows.isEmpty())
                        summaryRows.add(row);
                    else
                        throw new KDBizException("found more than one summary row");
                } else
                    detailRows.add(row);
            }
            // 若汇总或明细为空，没有计算的必要
            if (summaryRows.isEmpty() || detailRows.isEmpty())
                return;
            // Slot i holds the running total for ordMeasureNumbers position i, and every slot
            // starts null. Accumulation is delegated to NumberUtils.sum.
            BigDecimal[] sumMeasureValues = new BigDecimal[this.ordMeasureNumbers.size()];
            // 计算明细字段合计
            for (Row row : detailRows) {
                for (int i = 0; i < this.ordMeasureNumbers.size(); i++) {
                    String ordMeasureNum = this.ordMeasureNumbers.get(i);
                    BigDecimal measureValue = (BigDecimal)sourceRowProcessor.getValue(ordMeasureNum, row);
                    // For example, detail rows with amounts 30 and 70 leave 100 in this measure's
                    // slot.
                    sumMeasureValues[i] = NumberUtils.sum(sumMeasureValues[i], measureValue);
                }
            }
            // 汇总值替换为求取好的总和
            for (Row row : summaryRows) {
                Object[] rowValues = ((AbstractRow) row).values();
                for (int i = 0; i < this.ordMeasureNumbers.size(); i++) {
                    String ordMeasureNum = this.ordMeasureNumbers.get(i);
                    // Every ordinary measure is overwritten, so the summary row's own stored
                    // totals are discarded in favour of the recomputed ones.
                    sourceRowProcessor.updateValue(ordMeasureNum, rowValues, sumMeasureValues[i]);
                }
                collector.collect(rowValues);
            }
        } catch (Exception e) {
            throw new ReportDataException(e);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
