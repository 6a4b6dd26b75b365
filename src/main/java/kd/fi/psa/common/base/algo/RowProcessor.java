/*
 * Reads and writes the values of rows by field name, through the positions of one row meta. A
 * name that is not a field of the meta fails.
 */
package kd.fi.psa.common.base.algo;

import java.io.Serializable;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public RowProcessor(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public Object getValue(String field, Row row) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    public Object getValue(String field, Object[] values) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public void updateValue(String field, Object[] values, Object value) {
        values[rowMeta.getFieldIndex(field)] = value;
    }
}
