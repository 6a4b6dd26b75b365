// Stand-in for the host platform: an output that puts the rows written to it into the DataSet
// cache when it is closed; getId() is then the cache id for Algo.getCacheDataSet.
package kd.bos.algo.output;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;

public class DataSetCacheOutput implements Output {
    private static final long serialVersionUID = 1L;
    private final RowMeta rowMeta;
    private final CacheHint cacheHint;
    private transient List<Object[]> rows;
    private String id;

    public DataSetCacheOutput(RowMeta rowMeta, CacheHint cacheHint) {
        this.rowMeta = rowMeta;
        this.cacheHint = cacheHint;
    }

    @Override
    public void open() {
        rows = new ArrayList<>();
    }

    @Override
    public void write(Object[] values) {
        rows.add(values);
    }

    @Override
    public void close() {
        try (DataSet dataSet = Algo.create(DataSetCacheOutput.class.getName()).createDataSet(new CollectionInput(rowMeta, rows))) {
            id = dataSet.cache(cacheHint).getCacheId();
        }
        rows = null;
    }

    /** The cache id, once the output is closed. */
    public String getId() {
        return id;
    }
}
