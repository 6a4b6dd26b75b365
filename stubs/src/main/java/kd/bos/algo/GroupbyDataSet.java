// Stand-in for the host platform: the rows of a DataSet grouped by some fields (all rows as one group
// when there are none), with the aggregates to compute; finish() gives one row per group, in the
// order the groups first appear: the group fields, then the aggregates in the order they were added.
// sum/avg/max/min take a field or an expression and skip nulls (null when all are null); an
// aggregate is named by its alias, else by its field or expression.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GroupbyDataSet {
    private static final String SUM = "sum";
    private static final String AVG = "avg";
    private static final String MAX = "max";
    private static final String MIN = "min";
    private static final String COUNT = "count";
    private static final String COUNT_DISTINCT = "countDistinct";

    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();
    private final List<String[]> distinctFields = new ArrayList<>();

    GroupbyDataSet(RowMeta rowMeta, List<Object[]> rows, String[] groupFields) {
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.groupFields = groupFields;
    }

    private GroupbyDataSet add(String kind, String expr, String alias, String[] fields) {
        aggregates.add(new String[]{kind, expr, alias == null ? expr : alias});
        distinctFields.add(fields);
        return this;
    }

    public GroupbyDataSet sum(String expr) {
        return add(SUM, expr, null, null);
    }

    public GroupbyDataSet sum(String expr, String alias) {
        return add(SUM, expr, alias, null);
    }

    public GroupbyDataSet avg(String expr) {
        return add(AVG, expr, null, null);
    }

    public GroupbyDataSet avg(String expr, String alias) {
        return add(AVG, expr, alias, null);
    }

    public GroupbyDataSet max(String expr) {
        return add(MAX, expr, null, null);
    }

    public GroupbyDataSet max(String expr, String alias) {
        return add(MAX, expr, alias, null);
    }

    public GroupbyDataSet min(String expr) {
        return add(MIN, expr, null, null);
    }

    public GroupbyDataSet min(String expr, String alias) {
        return add(MIN, expr, alias, null);
    }

    /** The number of rows of the group. */
    public GroupbyDataSet count(String alias) {
        return add(COUNT, null, alias, null);
    }

    /** The number of distinct value combinations of the fields in the group (rows with a null skipped). */
    public GroupbyDataSet countDistinct(String[] fields, String alias) {
        return add(COUNT_DISTINCT, null, alias, fields);
    }

    public DataSet finish() {
        int[] groupIndexes = Rows.indexes(rowMeta, groupFields);
        // the aggregated values: a field is read as it is, an expression is evaluated first
        List<String> exprs = new ArrayList<>();
        int[] sources = new int[aggregates.size()];
        for (int a = 0; a < aggregates.size(); a++) {
            String expr = aggregates.get(a)[1];
            if (expr == null) {
                continue;
            }
            int index = rowMeta.getFieldIndex(expr.trim(), false);
            if (index >= 0) {
                sources[a] = index;
            } else {
                sources[a] = -1 - exprs.size();
                exprs.add(expr);
            }
        }
        Expressions.Evaluation evaluation = exprs.isEmpty() ? null : Expressions.evaluate(rowMeta, rows, exprs, null);

        Map<List<Object>, List<Integer>> groups = new LinkedHashMap<>();
        for (int r = 0; r < rows.size(); r++) {
            groups.computeIfAbsent(Rows.keyOf(rows.get(r), groupIndexes), k -> new ArrayList<>()).add(r);
        }

        Field[] fields = new Field[groupIndexes.length + aggregates.size()];
        for (int i = 0; i < groupIndexes.length; i++) {
            fields[i] = rowMeta.getField(groupIndexes[i]).copy();
        }
        for (int a = 0; a < aggregates.size(); a++) {
            String kind = aggregates.get(a)[0];
            DataType source = null;
            if (aggregates.get(a)[1] != null) {
                source = sources[a] >= 0 ? rowMeta.getDataType(sources[a]) : evaluation.types[-1 - sources[a]];
            }
            fields[groupIndexes.length + a] = new Field(aggregates.get(a)[2], resultType(kind, source));
        }

        List<Object[]> result = new ArrayList<>(groups.size());
        for (List<Integer> group : groups.values()) {
            Object[] values = new Object[fields.length];
            Object[] first = rows.get(group.get(0));
            for (int i = 0; i < groupIndexes.length; i++) {
                values[i] = first[groupIndexes[i]];
            }
            for (int a = 0; a < aggregates.size(); a++) {
                List<Object> column = new ArrayList<>(group.size());
                for (int r : group) {
                    if (aggregates.get(a)[1] == null) {
                        column.add(rows.get(r));
                    } else {
                        column.add(sources[a] >= 0 ? rows.get(r)[sources[a]] : evaluation.values.get(r)[-1 - sources[a]]);
                    }
                }
                Object value = aggregate(aggregates.get(a)[0], column, distinctFields.get(a));
                values[groupIndexes.length + a] = DataType.convertValue(fields[groupIndexes.length + a].getDataType(), value);
            }
            result.add(values);
        }
        return Algo.newDataSet(new RowMeta(fields), result);
    }

    private static DataType resultType(String kind, DataType source) {
        switch (kind) {
            case COUNT:
            case COUNT_DISTINCT:
                return DataType.LongType;
            case MAX:
            case MIN:
                return source;
            case SUM:
                if (source == DataType.LongType || source == DataType.IntegerType) {
                    return DataType.LongType;
                }
                return source == DataType.DoubleType ? DataType.DoubleType : DataType.BigDecimalType;
            default:
                return source == DataType.DoubleType ? DataType.DoubleType : DataType.BigDecimalType;
        }
    }

    private Object aggregate(String kind, List<Object> column, String[] fields) {
        if (COUNT.equals(kind)) {
            return (long) column.size();
        }
        if (COUNT_DISTINCT.equals(kind)) {
            int[] indexes = Rows.indexes(rowMeta, fields);
            Set<List<Object>> seen = new HashSet<>();
            for (Object row : column) {
                List<Object> key = Rows.keyOf((Object[]) row, indexes);
                if (!key.contains(null)) {
                    seen.add(key);
                }
            }
            return (long) seen.size();
        }
        Object result = null;
        BigDecimal total = null;
        int count = 0;
        for (Object value : column) {
            if (value == null) {
                continue;
            }
            count++;
            if (SUM.equals(kind) || AVG.equals(kind)) {
                BigDecimal decimal = DataType.toBigDecimal(value);
                total = total == null ? decimal : total.add(decimal);
            } else if (result == null
                    || (MAX.equals(kind) ? Rows.compare(value, result) > 0 : Rows.compare(value, result) < 0)) {
                result = value;
            }
        }
        if (SUM.equals(kind)) {
            return total;
        }
        if (AVG.equals(kind)) {
            return total == null ? null : total.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
        }
        return result;
    }
}
