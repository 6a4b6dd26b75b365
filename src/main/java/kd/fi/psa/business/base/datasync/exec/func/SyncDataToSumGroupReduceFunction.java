/*
 * Sums the detail rows of one dimension combination into a new summary row. Each detail row comes
 * out again with collectstatus 0 and the new summary's id in summaryid (for the detail update);
 * the summary row comes out with collectstatus 1, the new id and summaryid 1 (to be inserted), its
 * ordinary measures the sums of the details'. This is IncrementSummaryCoGroupFunction with no
 * stored summary.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

public class SyncDataToSumGroupReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private final IncrementSummaryCoGroupFunction sum;

    public SyncDataToSumGroupReduceFunction(RowMeta rowMeta, List<String> ordinaryMeasure) {
        this.sum = new IncrementSummaryCoGroupFunction(rowMeta, null, ordinaryMeasure);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        sum.coGroup(rows, Collections.emptyList(), collector);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sum.getResultRowMeta();
    }
}
