// Stand-in for the host platform: builds a DataSet of a RowMeta.
package kd.bos.algo;

import java.util.ArrayList;

public class DataSetBuilder {
    private final RowMeta rowMeta;

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSet build() {
        return Algo.newDataSet(rowMeta, new ArrayList<>());
    }
}
