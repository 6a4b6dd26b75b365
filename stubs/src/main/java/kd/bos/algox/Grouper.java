// Stand-in for the host platform: a DataSetX grouped by some fields. Each aggregate joins the
// grouper's earlier ones and gives a new set of one row per group (in the order the groups first
// appear): the group fields, then the aggregates so far, which skip nulls.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import kd.bos.algo.GroupbyDataSet;

public class Grouper {
    private final DataSetX source;
    private final String[] fields;
    private final List<UnaryOperator<GroupbyDataSet>> aggregates = new ArrayList<>();

    Grouper(DataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    public DataSetX sum(String field) {
        return sum(field, field);
    }

    public DataSetX sum(String field, String alias) {
        return aggregate(grouped -> grouped.sum(field, alias));
    }

    public DataSetX max(String field, String alias) {
        return aggregate(grouped -> grouped.max(field, alias));
    }

    public DataSetX min(String field, String alias) {
        return aggregate(grouped -> grouped.min(field, alias));
    }

    /** The number of the group's rows whose field is not null. */
    public DataSetX count(String field, String alias) {
        return aggregate(grouped -> grouped.sum("case when " + field + " is null then 0 else 1 end", alias));
    }

    private DataSetX aggregate(UnaryOperator<GroupbyDataSet> operation) {
        aggregates.add(operation);
        List<UnaryOperator<GroupbyDataSet>> all = new ArrayList<>(aggregates);
        return source.throughAlgo(dataSet -> {
            GroupbyDataSet grouped = dataSet.groupBy(fields);
            for (UnaryOperator<GroupbyDataSet> aggregate : all) {
                grouped = aggregate.apply(grouped);
            }
            return grouped.finish();
        });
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
