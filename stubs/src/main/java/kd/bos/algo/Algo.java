// Stand-in for the host platform: the DataSet engine. It makes DataSets from inputs (rows of a
// collection, an ORM query, a customized input), keeps cached DataSets, and closes the DataSets a
// thread made.
package kd.bos.algo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.orm.ORM;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();
    private static final ThreadLocal<List<WeakReference<DataSet>>> OPEN = ThreadLocal.withInitial(ArrayList::new);

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    /** The rows of the inputs, one after the other, with the first input's RowMeta. */
    public DataSet createDataSet(Input... inputs) {
        RowMeta rowMeta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            RowMeta meta = read(input, rows);
            if (rowMeta == null) {
                rowMeta = meta;
            }
        }
        return newDataSet(rowMeta, rows);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = cacheId == null ? null : CACHE.get(cacheId);
        if (cached != null && cached.isExpired()) {
            CACHE.remove(cacheId);
            cached = null;
        }
        if (cached == null) {
            throw new AlgoException("cached DataSet " + cacheId + " does not exist or has expired");
        }
        return cached;
    }

    /** Closes the DataSets this thread made. */
    public static void closeAllDataSet() {
        for (WeakReference<DataSet> reference : OPEN.get()) {
            DataSet dataSet = reference.get();
            if (dataSet != null) {
                dataSet.close();
            }
        }
        OPEN.get().clear();
    }

    static DataSet newDataSet(RowMeta rowMeta, List<Object[]> rows) {
        DataSet dataSet = new ListDataSet(rowMeta, rows);
        List<WeakReference<DataSet>> open = OPEN.get();
        open.removeIf(reference -> reference.get() == null);
        open.add(new WeakReference<>(dataSet));
        return dataSet;
    }

    static CachedDataSet putCache(RowMeta rowMeta, List<Object[]> rows, CacheHint hint) {
        String id = UUID.randomUUID().toString();
        CachedDataSet cached = new CachedDataSet(id, rowMeta, rows, System.currentTimeMillis() + hint.getTimeoutMillis());
        CACHE.put(id, cached);
        return cached;
    }

    /** Adds the input's rows to {@code rows}; returns its RowMeta. */
    private static RowMeta read(Input input, List<Object[]> rows) {
        if (input instanceof CollectionInput) {
            rows.addAll(((CollectionInput) input).getRows());
            return ((CollectionInput) input).getRowMeta();
        }
        if (input instanceof CustomizedInput) {
            CustomizedInput customized = (CustomizedInput) input;
            try {
                Iterator<Object[]> iterator = customized.createIterator();
                while (iterator.hasNext()) {
                    rows.add(iterator.next());
                }
            } finally {
                customized.close();
            }
            return customized.getRowMeta();
        }
        if (input instanceof OrmInput) {
            OrmInput orm = (OrmInput) input;
            try (DataSet dataSet = ORM.create().queryDataSet(orm.getAlgoKey(), orm.getEntityName(), orm.getSelectFields(), orm.getFilters())) {
                for (Row row : dataSet) {
                    rows.add(((AbstractRow) row).values());
                }
                return dataSet.getRowMeta();
            }
        }
        throw new AlgoException("cannot read the input " + input);
    }

    @Override
    public String toString() {
        return name;
    }
}
