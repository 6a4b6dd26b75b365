/*
 * Adds newly imported detail rows (left) into the summary row of their dimension combination
 * (right, laid out as the details without their trailing summaryid). The details come out with
 * collectstatus 0 and their summary's id; the summary comes out with collectstatus 1 and the
 * details' measures added, summaryid 0 when it exists (update) or 1 when it is new (insert).
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;

public class IncrementSummaryCoGroupFunction extends CoGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] measureIndexes;
    private final int idIndex;
    private final int summaryIdIndex;
    private final int collectStatusIndex;

    public IncrementSummaryCoGroupFunction(RowMeta rowMeta, List<String> dimensions, List<String> ordinaryMeasure) {
        this.rowMeta = rowMeta;
        this.measureIndexes = ordinaryMeasure.stream().mapToInt(m -> rowMeta.getFieldIndex(m)).toArray();
        this.idIndex = rowMeta.getFieldIndex("id");
        this.summaryIdIndex = rowMeta.getFieldIndex("summaryid");
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
    }

    @Override
    public void coGroup(Iterable<RowX> details, Iterable<RowX> summaries, Collector collector) {
        RowX existing = CalcMeasureValues.first(summaries);
        RowX summary = null;
        Object summaryId = null;
        for (RowX detail : details) {
            if (summary == null) {
                summary = new RowX(rowMeta.getFieldCount());
                Object[] values = (existing == null ? detail : existing).values();
                for (int i = 0; i < values.length && i < rowMeta.getFieldCount(); i++) {
                    summary.set(i, values[i]);
                }
                if (existing == null) {
                    for (int index : measureIndexes) {
                        summary.set(index, BigDecimal.ZERO);
                    }
                    SummaryValues.set(summary, rowMeta, idIndex, DB.genGlobalLongId());
                }
                summaryId = summary.get(idIndex);
            }
            for (int index : measureIndexes) {
                SummaryValues.set(summary, rowMeta, index, SummaryValues.add(summary.get(index), detail.get(index)));
            }
            SummaryValues.set(detail, rowMeta, summaryIdIndex, summaryId);
            SummaryValues.set(detail, rowMeta, collectStatusIndex, 0L);
            collector.collect(detail);
        }
        if (summary != null) {
            SummaryValues.set(summary, rowMeta, summaryIdIndex, existing == null ? 1L : 0L);
            SummaryValues.set(summary, rowMeta, collectStatusIndex, 1L);
            collector.collect(summary);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
