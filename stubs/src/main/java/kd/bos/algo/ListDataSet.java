// Stand-in for the host platform (internal): the DataSet of the engine, over a list of rows that it
// reads with a cursor. Every operation works on the rows after the cursor and gives a new set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final class ListDataSet implements DataSet {
    private final RowMeta rowMeta;
    private List<Object[]> rows;
    private int cursor;
    private boolean closed;

    ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** The rows not read yet. */
    List<Object[]> rest() {
        if (closed) {
            throw new AlgoException("DataSet is closed");
        }
        return rows.subList(cursor, rows.size());
    }

    private DataSet with(RowMeta meta, List<Object[]> newRows) {
        return Algo.newDataSet(meta, newRows);
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return !rest().isEmpty();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rowMeta, rows.get(cursor++));
    }

    @Override
    public void close() {
        closed = true;
        rows = Collections.emptyList();
        cursor = 0;
    }

    @Override
    public boolean isEmpty() {
        return rest().isEmpty();
    }

    @Override
    public DataSet copy() {
        return with(rowMeta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object[]> source = rest();
        boolean[] keep = Expressions.test(rowMeta, source, expr, params);
        List<Object[]> result = new ArrayList<>();
        for (int i = 0; i < keep.length; i++) {
            if (keep[i]) {
                result.add(source.get(i));
            }
        }
        return with(rowMeta, result);
    }

    @Override
    public DataSet filter(FilterFunction func) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            if (func.test(new ArrayRow(rowMeta, row))) {
                result.add(row);
            }
        }
        return with(rowMeta, result);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet select(String exprs) {
        return select(Expressions.splitTopLevel(exprs).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] exprs) {
        Rows.Projection projection = Rows.project(rowMeta, rest(), exprs, null, null);
        return with(new RowMeta(projection.fields), projection.rows);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[]{expr}, new String[]{name});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] names) {
        int count = rowMeta.getFieldCount();
        List<Object[]> source = rest();
        Rows.Projection added = Rows.project(rowMeta, source, exprs, names, null);
        Field[] fields = Arrays.copyOf(rowMeta.getFields(), count + exprs.length);
        System.arraycopy(added.fields, 0, fields, count, exprs.length);
        List<Object[]> result = new ArrayList<>(source.size());
        for (int r = 0; r < source.size(); r++) {
            Object[] values = Arrays.copyOf(source.get(r), count + exprs.length);
            System.arraycopy(added.rows.get(r), 0, values, count, exprs.length);
            result.add(values);
        }
        return with(new RowMeta(fields), result);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        List<Object[]> source = rest();
        Rows.Projection updated = Rows.project(rowMeta, source, exprs, fields, null);
        int[] indexes = Rows.indexes(rowMeta, fields);
        Field[] newFields = rowMeta.getFields();
        for (int i = 0; i < indexes.length; i++) {
            newFields[indexes[i]] = rowMeta.getField(indexes[i]).copy();
            newFields[indexes[i]].setDataType(updated.fields[i].getDataType());
        }
        List<Object[]> result = new ArrayList<>(source.size());
        for (int r = 0; r < source.size(); r++) {
            Object[] values = source.get(r).clone();
            for (int i = 0; i < indexes.length; i++) {
                values[indexes[i]] = updated.rows.get(r)[i];
            }
            result.add(values);
        }
        return with(new RowMeta(newFields), result);
    }

    @Override
    public DataSet removeFields(String... fields) {
        Set<Integer> removed = new HashSet<>();
        for (int index : Rows.indexes(rowMeta, fields)) {
            removed.add(index);
        }
        List<Field> kept = new ArrayList<>();
        List<Integer> keptIndexes = new ArrayList<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                kept.add(rowMeta.getField(i));
                keptIndexes.add(i);
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            Object[] values = new Object[keptIndexes.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row[keptIndexes.get(i)];
            }
            result.add(values);
        }
        return with(new RowMeta(kept.toArray(new Field[0])), result);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return groupBy(null);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(rowMeta, new ArrayList<>(rest()), fields == null ? new String[0] : fields);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            items.addAll(Expressions.splitTopLevel(field));
        }
        Comparator<Object[]> order = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int index = rowMeta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> byField = (a, b) -> Rows.compare(a[index], b[index]);
            if (desc) {
                byField = byField.reversed();
            }
            order = order == null ? byField : order.thenComparing(byField);
        }
        List<Object[]> result = new ArrayList<>(rest());
        if (order != null) {
            result.sort(order);
        }
        return with(rowMeta, result);
    }

    @Override
    public DataSet top(int count) {
        return limit(0, count);
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> source = rest();
        int from = Math.min(Math.max(start, 0), source.size());
        int to = Math.min(from + Math.max(count, 0), source.size());
        return with(rowMeta, new ArrayList<>(source.subList(from, to)));
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> result = new ArrayList<>(rest());
        for (DataSet other : others) {
            result.addAll(((ListDataSet) other).rest());
        }
        return with(rowMeta, result);
    }

    @Override
    public DataSet distinct() {
        int[] all = new int[rowMeta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<List<Object>> seen = new HashSet<>();
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            if (seen.add(Rows.keyOf(row, all))) {
                result.add(row);
            }
        }
        return with(rowMeta, result);
    }

    @Override
    public DataSet map(MapFunction func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(rowMeta);
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rest()) {
            result.add(func.map(new ArrayRow(rowMeta, row)).clone());
        }
        return with(func.getResultRowMeta(), result);
    }

    @Override
    public DataSet reduceGroup(ReduceGroupFunctionWithCollector func) {
        if (func.getSourceRowMeta() == null) {
            func.setSourceRowMeta(rowMeta);
        }
        List<Object[]> result = new ArrayList<>();
        List<Object[]> source = rest();
        if (!source.isEmpty()) {
            reduce(func, source, result);
        }
        return with(func.getResultRowMeta(), result);
    }

    /** Hands one group's rows to the function; what it collects goes to {@code result}. */
    void reduce(ReduceGroupFunctionWithCollector func, List<Object[]> group, List<Object[]> result) {
        List<Row> groupRows = new ArrayList<>(group.size());
        for (Object[] row : group) {
            groupRows.add(new ArrayRow(rowMeta, row));
        }
        func.reduce(groupRows.iterator(), values -> result.add(values.clone()));
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        int[] indexes = Rows.indexes(rowMeta, fields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            groups.computeIfAbsent(Rows.keyOf(row, indexes), k -> new ArrayList<>()).add(row);
        }
        List<DataSet> result = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            result.add(with(rowMeta, group));
        }
        return result.toArray(new DataSet[0]);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean includeOthers) {
        List<Object[]> source = rest();
        boolean[] matched = new boolean[source.size()];
        List<DataSet> result = new ArrayList<>();
        for (String filter : filters) {
            boolean[] keep = Expressions.test(rowMeta, source, filter, null);
            List<Object[]> part = new ArrayList<>();
            for (int i = 0; i < keep.length; i++) {
                if (keep[i]) {
                    part.add(source.get(i));
                    matched[i] = true;
                }
            }
            result.add(with(rowMeta, part));
        }
        if (includeOthers) {
            List<Object[]> others = new ArrayList<>();
            for (int i = 0; i < matched.length; i++) {
                if (!matched[i]) {
                    others.add(source.get(i));
                }
            }
            result.add(with(rowMeta, others));
        }
        return result.toArray(new DataSet[0]);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        return Algo.putCache(rowMeta, new ArrayList<>(rest()), hint);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, (ListDataSet) right, JoinDataSet.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, (ListDataSet) right, JoinDataSet.FULL);
    }
}
