// Stand-in for the host platform: a set of rows with a RowMeta. Reading it (iterator, hasNext,
// next) consumes its rows; the operations read the rows not yet consumed without consuming them
// and give a new DataSet. Expressions are SQL-like (case when, in, like, is null, != null,
// to_date, arithmetic, comparisons, "expr as alias" or "expr alias").
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    @Override
    Iterator<Row> iterator();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();

    /** Whether no rows are left to read; reads none. */
    boolean isEmpty();

    DataSet copy();

    DataSet filter(String expr);

    /** The rows for which the expression is true; names of the map stand for their values. */
    DataSet filter(String expr, Map<String, Object> params);

    DataSet filter(FilterFunction func);

    DataSet where(String expr);

    /** Select expressions separated by commas. */
    DataSet select(String exprs);

    DataSet select(String[] exprs);

    DataSet addField(String expr, String name);

    DataSet addFields(String[] exprs, String[] names);

    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy();

    GroupbyDataSet groupBy(String[] fields);

    /** Sorts by "field [asc|desc]" items, nulls first when ascending. */
    DataSet orderBy(String[] fields);

    DataSet top(int count);

    DataSet limit(int start, int count);

    /** All rows of this set followed by those of the others, by field position. */
    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet map(MapFunction func);

    /** Hands all rows to the function as one group. */
    DataSet reduceGroup(ReduceGroupFunctionWithCollector func);

    DataSet[] splitByGroup(String[] fields);

    /** One set per filter; with {@code includeOthers} one more set of the rows no filter matched. */
    DataSet[] splitByFilter(String[] filters, boolean includeOthers);

    CachedDataSet cache(CacheHint hint);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);
}
