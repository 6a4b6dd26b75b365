/*
 * Copies a detail row into a ClickHouse summary: its ordinary measures as they are, its calculated
 * measures zero (those come from the offset rows of ClickHouseOffsetPeriodMapFunction).
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.CalcMeasure;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

public class ClickHouseCopyToSumMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final DataExecCalculate calculate;

    public ClickHouseCopyToSumMapFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        this.sourceRowMeta = rowMeta;
        this.calculate = calculate;
        calculate.generateIndex(rowMeta);
    }

    @Override
    public RowX map(RowX row) {
        for (CalcMeasure measure : calculate.getCalcMeasureList()) {
            SummaryValues.set(row, sourceRowMeta, measure.getIndex(), BigDecimal.ZERO);
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
