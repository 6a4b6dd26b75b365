/*
 * Writes each row's dimension hash (dimhash, added when the rows lack it): the hash of the given
 * dimensions' values, so that rows of one dimension combination share it.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.common.base.util.AnalysisModelHashUtil;

public class FillDimensionHashMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final List<String> hashDimensions;
    private final RowMeta resultRowMeta;
    /**
     * Where the hash is written: the index of an existing dimhash field, or else the slot after
     * all source fields, so with 5 source fields it is 5, the last field of the widened layout.
     */
    private final int hashIndex;

    public FillDimensionHashMapFunction(RowMeta rowMeta, List<String> hashDimensions) {
        this.sourceRowMeta = rowMeta;
        this.hashDimensions = hashDimensions;
        int index = rowMeta.getFieldIndex("dimhash", false);
        if (index < 0) {
            List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
            fields.add(new Field("dimhash", DataType.StringType));
            this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
            this.hashIndex = rowMeta.getFieldCount();
        } else {
            this.resultRowMeta = rowMeta;
            this.hashIndex = index;
        }
    }

    @Override
    public RowX map(RowX row) {
        // The row is sized to the result layout, so when dimhash was appended its last slot starts
        // empty and only the hash step below fills it.
        RowX result = new RowX(resultRowMeta.getFieldCount());
        Object[] values = row.values();
        for (int i = 0; i < values.length; i++) {
            result.set(i, values[i]);
        }
        // The hash is read against the source layout from the input row; an existing dimhash value
        // is overwritten.
        result.set(hashIndex, AnalysisModelHashUtil.calculateDimHash(sourceRowMeta, row, hashDimensions));
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
