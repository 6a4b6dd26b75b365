// Stand-in for the host platform (internal): a DataSet row over an array of values.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

final class ArrayRow extends AbstractRow {
    private final RowMeta rowMeta;
    private final Object[] values;

    ArrayRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Object[] values() {
        return values.clone();
    }

    @Override
    public Object get(int index) {
        return values[index];
    }
}
