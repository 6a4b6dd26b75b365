/*
 * The balance variant of SyncMapFunction: a source row whose value for one of the mapped model
 * dimensions (the schema's dimension entries) comes out empty has no place in the model and gives
 * no row; every other source row gives its detail row.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;

public class SyncFlatMapFunction extends FlatMapFunction {
    private static final long serialVersionUID = 1L;

    private final SyncMapFunction mapFunction;
    private final List<Integer> dimensionIndexes = new ArrayList<>();

    public SyncFlatMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers, Set<String> dimensionNumbers) {
        this.mapFunction = new SyncMapFunction(rowMeta, dataTransfers);
        RowMeta result = mapFunction.getResultRowMeta();
        for (String number : dimensionNumbers) {
            int index = result.getFieldIndex(number, false);
            if (index >= 0) {
                dimensionIndexes.add(index);
            }
        }
    }

    @Override
    public void flatMap(RowX row, Collector collector) {
        RowX result = mapFunction.map(row);
        for (int index : dimensionIndexes) {
            Object value = result.get(index);
            if (value == null || "".equals(value)) {
                return;
            }
        }
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return mapFunction.getResultRowMeta();
    }
}
