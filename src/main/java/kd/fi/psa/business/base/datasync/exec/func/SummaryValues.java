/*
 * Arithmetic on the measure values of summary rows: null counts as zero.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

final class SummaryValues {
    private SummaryValues() {
    }

    static BigDecimal of(Object value) {
        return value == null ? BigDecimal.ZERO : (BigDecimal) DataType.convertValue(DataType.BigDecimalType, value);
    }

    static BigDecimal add(Object a, Object b) {
        return of(a).add(of(b));
    }

    /**
     * Sets the value converted to the type of the row's field.
     */
    static void set(RowX row, RowMeta rowMeta, int index, Object value) {
        row.set(index, DataType.convertValue(rowMeta.getField(index).getDataType(), value));
    }
}
