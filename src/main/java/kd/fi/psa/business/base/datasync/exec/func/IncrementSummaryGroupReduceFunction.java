/*
 * For the detail rows of one org, the org's stored summary rows of the run's periods, laid out as
 * the details (no summaryid, their dimension hash computed), for the details to be added into.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataExecSummary;
import kd.fi.psa.common.base.util.AnalysisModelHashUtil;

public class IncrementSummaryGroupReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final DataExecSummary summary;

    public IncrementSummaryGroupReduceFunction(RowMeta rowMeta, DataExecSummary summary) {
        this.rowMeta = rowMeta;
        this.summary = summary;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX first = CalcMeasureValues.first(rows);
        if (first == null) {
            return;
        }
        Object org = first.get(rowMeta.getFieldIndex(summary.getModel().getOrgNumber()));
        int hashIndex = rowMeta.getFieldIndex("dimhash", false);
        List<String> hashDimensions = summary.getModel().getHashDimensionList();
        for (Object[] values : summary.querySummaryRows(org, rowMeta.getFieldCount())) {
            RowX row = new RowX(values);
            if (hashIndex >= 0) {
                row.set(hashIndex, AnalysisModelHashUtil.calculateDimHash(rowMeta, row, hashDimensions));
            }
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
