/*
 * Rolls the rows of the months of an analysis period up to it: the period field of each row is
 * set to the analysis period it belongs to.
 */
package kd.fi.psa.business.base.fas.index.func;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class FAFIndexRollUpMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final int fieldIndex;
    private final Object value;

    public FAFIndexRollUpMapFunction(RowMeta rowMeta, String field, Integer value) {
        setSourceRowMeta(rowMeta);
        this.fieldIndex = rowMeta.getFieldIndex(field);
        this.value = rowMeta.getField(fieldIndex).getDataType().convertValue(value);
    }

    @Override
    public RowX map(RowX row) {
        row.set(fieldIndex, value);
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
