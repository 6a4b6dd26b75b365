/*
 * Calculates the measures of the summary rows to be written from the previous period's rows of
 * the same dimensions (the period aside) and complements the previous rows that have no current
 * row; the complement rows are inserted (summaryid 1, collectstatus 1). The previous rows
 * themselves are not written again.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

public class CalcAndComplementCoGroupFunction extends CoGroupFunction {
    private static final long serialVersionUID = 1L;

    protected final RowMeta rowMeta;
    private final DataExecCalculate calculate;

    public CalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this.rowMeta = rowMeta;
        this.calculate = calculate;
        calculate.generateIndex(rowMeta);
    }

    @Override
    public void coGroup(Iterable<RowX> current, Iterable<RowX> previous, Collector collector) {
        RowX previousRow = CalcMeasureValues.first(previous);
        boolean haveCurrent = false;
        for (RowX row : current) {
            haveCurrent = true;
            CalcMeasureValues.apply(row, previousRow, calculate, rowMeta);
            markCurrent(row);
            collector.collect(row);
        }
        if (!haveCurrent && previousRow != null) {
            RowX row = CalcMeasureValues.complement(previousRow, calculate, rowMeta);
            if (row != null) {
                markComplement(row);
                collector.collect(row);
            }
        }
    }

    /**
     * Marks a current row for its write (left as it is).
     */
    protected void markCurrent(RowX row) {
    }

    /**
     * Marks a complement row to be inserted.
     */
    protected void markComplement(RowX row) {
        SummaryValues.set(row, rowMeta, rowMeta.getFieldIndex("summaryid"), 1L);
        SummaryValues.set(row, rowMeta, rowMeta.getFieldIndex("collectstatus"), 1L);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
