/*
 * Sums the detail rows of one dimension combination into a new summary row. Each detail row comes
 * out again with collectstatus 0 and the new summary's id in summaryid (for the detail update);
 * the summary row comes out with collectstatus 1, the new id and summaryid 1 (to be inserted), its
 * ordinary measures the sums of the details'.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

public class SyncDataToSumGroupReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] measureIndexes;
    private final int idIndex;
    private final int summaryIdIndex;
    private final int collectStatusIndex;

    public SyncDataToSumGroupReduceFunction(RowMeta rowMeta, List<String> ordinaryMeasure) {
        this.rowMeta = rowMeta;
        this.measureIndexes = ordinaryMeasure.stream().mapToInt(m -> rowMeta.getFieldIndex(m)).toArray();
        this.idIndex = rowMeta.getFieldIndex("id");
        this.summaryIdIndex = rowMeta.getFieldIndex("summaryid");
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        long summaryId = DB.genGlobalLongId();
        RowX summary = null;
        for (RowX row : rows) {
            if (summary == null) {
                summary = row.copy();
                for (int index : measureIndexes) {
                    summary.set(index, BigDecimal.ZERO);
                }
            }
            for (int index : measureIndexes) {
                summary.set(index, SummaryValues.add(summary.get(index), row.get(index)));
            }
            RowX detail = row.copy();
            SummaryValues.set(detail, rowMeta, summaryIdIndex, summaryId);
            SummaryValues.set(detail, rowMeta, collectStatusIndex, 0L);
            collector.collect(detail);
        }
        if (summary != null) {
            SummaryValues.set(summary, rowMeta, idIndex, summaryId);
            SummaryValues.set(summary, rowMeta, summaryIdIndex, 1L);
            SummaryValues.set(summary, rowMeta, collectStatusIndex, 1L);
            collector.collect(summary);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
