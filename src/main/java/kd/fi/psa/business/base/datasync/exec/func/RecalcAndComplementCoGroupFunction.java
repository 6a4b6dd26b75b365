/*
 * Recalculates the calculated measures of a period's summary rows from the previous period's rows
 * of the same dimensions (the period aside): the current rows are updated (_dbflag 2), and a
 * previous row with no current row is complemented by a new row of the period (_dbflag 1).
 */
package kd.fi.psa.business.base.datasync.exec.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

public class RecalcAndComplementCoGroupFunction extends CoGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final DataExecCalculate calculate;
    private final int flagIndex;

    public RecalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this.rowMeta = rowMeta;
        this.calculate = calculate;
        this.flagIndex = rowMeta.getFieldIndex("_dbflag");
        calculate.generateIndex(rowMeta);
    }

    @Override
    public void coGroup(Iterable<RowX> current, Iterable<RowX> previous, Collector collector) {
        RowX previousRow = CalcMeasureValues.first(previous);
        boolean haveCurrent = false;
        for (RowX row : current) {
            haveCurrent = true;
            CalcMeasureValues.apply(row, previousRow, calculate, rowMeta);
            SummaryValues.set(row, rowMeta, flagIndex, 2);
            collector.collect(row);
        }
        if (!haveCurrent && previousRow != null) {
            RowX row = CalcMeasureValues.complement(previousRow, calculate, rowMeta);
            if (row != null) {
                SummaryValues.set(row, rowMeta, flagIndex, 1);
                collector.collect(row);
            }
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
