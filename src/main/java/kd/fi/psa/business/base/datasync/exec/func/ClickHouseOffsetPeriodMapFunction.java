/*
 * ClickHouse summaries are not grouped: the calculated measures of a period are added as rows of
 * their own. Each previous-period row gives the current period's row holding only the values that
 * carry over (see CalcMeasureValues); a row with nothing to carry gives none.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

public class ClickHouseOffsetPeriodMapFunction extends FlatMapFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final DataExecCalculate calculate;

    public ClickHouseOffsetPeriodMapFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this.rowMeta = rowMeta;
        this.calculate = calculate;
        calculate.generateIndex(rowMeta);
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        RowX offset = CalcMeasureValues.complement(row, calculate, rowMeta);
        if (offset != null) {
            collector.collect(offset);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
