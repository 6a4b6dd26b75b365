// Stand-in for the host platform: a DataSet's rows kept in the engine's cache under an id until
// the cache hint's timeout; Algo.getCacheDataSet(id) finds it again.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class CachedDataSet {
    private final String cacheId;
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final long expiresAt;

    CachedDataSet(String cacheId, RowMeta rowMeta, List<Object[]> rows, long expiresAt) {
        this.cacheId = cacheId;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.expiresAt = expiresAt;
    }

    public String getCacheId() {
        return cacheId;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expiresAt;
    }

    /** A DataSet over the cached rows; the cache keeps them (the flag does not change what is read). */
    public DataSet toDataSet(Algo algo, boolean flag) {
        return Algo.newDataSet(rowMeta, new ArrayList<>(rows));
    }
}
