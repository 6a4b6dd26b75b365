/*
 * Recalculates the calculated measures of a period's summary rows from the previous period's rows
 * of the same dimensions (the period aside), as CalcAndComplementCoGroupFunction: the current rows
 * are updated (_dbflag 2), and a previous row with no current row is complemented by a new row of
 * the period (_dbflag 1).
 */
package kd.fi.psa.business.base.datasync.exec.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

public class RecalcAndComplementCoGroupFunction extends CalcAndComplementCoGroupFunction {
    private static final long serialVersionUID = 1L;

    private final int flagIndex;

    public RecalcAndComplementCoGroupFunction(RowMeta rowMeta, DataExecCalculate calculate) {
        super(rowMeta, calculate);
        this.flagIndex = rowMeta.getFieldIndex("_dbflag");
    }

    @Override
    protected void markCurrent(RowX row) {
        SummaryValues.set(row, rowMeta, flagIndex, 2);
    }

    @Override
    protected void markComplement(RowX row) {
        SummaryValues.set(row, rowMeta, flagIndex, 1);
    }
}
