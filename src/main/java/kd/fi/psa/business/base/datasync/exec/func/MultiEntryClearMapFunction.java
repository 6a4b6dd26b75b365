/*
 * For a source bill read with several entries, the bill's own values repeat on each entry's row.
 * Per bill (one group of rows with the same id) the first row keeps them and the others have the
 * numeric fields of the multi-entry transfers cleared to zero, so that summing the rows counts the
 * bill's values once. The row layout does not change.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;

public class MultiEntryClearMapFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final int[] clearIndexes;

    public MultiEntryClearMapFunction(RowMeta rowMeta, List<DataSyncTransfer> transfers) {
        this.rowMeta = rowMeta;
        this.clearIndexes = transfers.stream()
                .map(transfer -> rowMeta.getFieldIndex(transfer.getSourceFieldName(), false))
                .filter(index -> index != -1)
                .filter(index -> isNumber(rowMeta.getField(index).getDataType()))
                .mapToInt(Integer::intValue).toArray();
    }

    private static boolean isNumber(DataType type) {
        return Objects.equals(type, DataType.BigDecimalType) || Objects.equals(type, DataType.LongType)
                || Objects.equals(type, DataType.IntegerType);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        boolean first = true;
        for (RowX row : rows) {
            if (!first) {
                for (int index : clearIndexes) {
                    row.set(index, DataType.convertValue(rowMeta.getField(index).getDataType(), BigDecimal.ZERO));
                }
            }
            first = false;
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
