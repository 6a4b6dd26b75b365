// Stand-in for the host platform: a DataSetX grouped by some fields. Each aggregate gives a new set
// of one row per group (in the order the groups first appear): the group fields, then the
// aggregate, which skips nulls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;

public class Grouper {
    private final DataSetX source;
    private final String[] fields;

    Grouper(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public DataSetX sum(String field) {
        return sum(field, field);
    }

    public DataSetX sum(String field, String alias) {
        return aggregate(dataSet -> dataSet.groupBy(fields).sum(field, alias).finish());
    }

    public DataSetX max(String field, String alias) {
        return aggregate(dataSet -> dataSet.groupBy(fields).max(field, alias).finish());
    }

    public DataSetX min(String field, String alias) {
        return aggregate(dataSet -> dataSet.groupBy(fields).min(field, alias).finish());
    }

    /** The number of the group's rows whose field is not null. */
    public DataSetX count(String field, String alias) {
        return aggregate(dataSet -> dataSet.groupBy(fields)
                .sum("case when " + field + " is null then 0 else 1 end", alias).finish());
    }

    private DataSetX aggregate(Function<DataSet, DataSet> operation) {
        return source.throughAlgo(operation);
    }

    /** Hands the rows of each group to the function. */
    public DataSetX reduceGroup(ReduceGroupFunction func) {
        int[] indexes = Keys.indexes(source.getRowMeta(), fields);
        return new DataSetX(source.session, func.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : source.rows()) {
                groups.computeIfAbsent(Keys.of(row, indexes), k -> new ArrayList<>()).add(new RowX(row.clone()));
            }
            List<Object[]> result = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                func.reduce(group, rowX -> result.add(rowX.values().clone()));
            }
            return result;
        });
    }
}
