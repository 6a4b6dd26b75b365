/*
 * Fills a blank dim hash on each row from the model's hash dimensions. A row with a blank hash
 * yields two output rows: a copy carrying the new hash and collectstatus 99, then the original row
 * with the hash filled in. Other rows pass through unchanged, and the row layout never changes.
 */
package kd.fi.psa.business.base.datasync.func;

import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.StringUtils;
import kd.fi.psa.common.base.util.AnalysisModelHashUtil;

public class FillDimHashFlatMapFunction extends FlatMapFunction {
    public static final long FLAG_DIM_HASH_CHANGED = 99L; //dim hash变更标识

    private final RowMeta rowMeta;
    private final List<String> modelHashDimensionNumberList;
    private final int dimHashIndex;
    private final int collectStatusIndex;

    public FillDimHashFlatMapFunction(RowMeta rowMeta, List<String> modelHashDimensionNumberList) {
        this.rowMeta = rowMeta;
        this.modelHashDimensionNumberList = modelHashDimensionNumberList;
        // Is -1 when rowMeta has no dimhash column, which turns hash filling off entirely.
        this.dimHashIndex = rowMeta.getFieldIndex("dimhash", false);
        this.collectStatusIndex = rowMeta.getFieldIndex("collectstatus");
    }

    @Override
    public void flatMap(RowX rowX, Collector collector) {
        if (this.dimHashIndex >= 0) {
            String dimHash = rowX.getString(dimHashIndex);
            if (StringUtils.isBlank(dimHash)) {
                // Copied before the hash is set, so the copy matches the original except for the
                // two fields written below.
                RowX copyRowX = rowX.copy();

                dimHash = AnalysisModelHashUtil.calculateDimHash(rowMeta, rowX, modelHashDimensionNumberList);
                copyRowX.set(this.dimHashIndex, dimHash);
                copyRowX.set(collectStatusIndex, FLAG_DIM_HASH_CHANGED);
                collector.collect(copyRowX);
                // The original also receives the hash, so both emitted rows carry the same value.
                rowX.set(this.dimHashIndex, dimHash);
            }
        }
        collector.collect(rowX);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }
}
