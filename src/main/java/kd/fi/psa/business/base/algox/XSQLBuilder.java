/*
 * Builds an insert or a delete statement on one table, every value as a parameter.
 * Insert: columns bound per row (insert(column, DataType), in the order of the row's fields) and
 * columns with a fixed value (insert(column, value)); toSQL gives
 * "insert into <table> (<row columns>, <fixed columns>) values (?, ...)", and a row's parameters are
 * its values followed by getParams(), the fixed values.
 * Delete: conditions joined with and (in, betweenAnd(...).params(from, to)); toDeleteSQL gives
 * "delete from <table> where ..." and getParams() its values in order.
 */
package kd.fi.psa.business.base.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataType;

public class XSQLBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String table;
    private final XSQLBuilderType type;
    private final List<String> rowColumns = new ArrayList<>();
    private final List<String> fixedColumns = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();

    public XSQLBuilder(String table, XSQLBuilderType type) {
        this.table = table;
        this.type = type;
    }

    /**
     * A column whose value comes from each row.
     */
    public XSQLBuilder insert(String column, DataType dataType) {
        rowColumns.add(column);
        return this;
    }

    /**
     * A column with the same value on every row.
     */
    public XSQLBuilder insert(String column, Object value) {
        fixedColumns.add(column);
        params.add(value);
        return this;
    }

    /**
     * column in (values); no values matches no row.
     */
    public XSQLBuilder in(String column, DataType dataType, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            conditions.add("1 = 0");
            return this;
        }
        conditions.add(column + " in (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")");
        params.addAll(values);
        return this;
    }

    /**
     * column between from and to, the bounds given by params.
     */
    public Between betweenAnd(String column, DataType dataType) {
        conditions.add(column + " between ? and ?");
        return new Between();
    }

    public String getTable() {
        return table;
    }

    public XSQLBuilderType getType() {
        return type;
    }

    /**
     * The insert statement.
     */
    public String toSQL() {
        List<String> columns = new ArrayList<>(rowColumns);
        columns.addAll(fixedColumns);
        return "insert into " + table + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
    }

    public String toDeleteSQL() {
        return "delete from " + table + (conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions));
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /**
     * The bounds of a betweenAnd condition.
     */
    public class Between implements Serializable {
        private static final long serialVersionUID = 1L;

        public XSQLBuilder params(Object from, Object to) {
            params.add(from);
            params.add(to);
            return XSQLBuilder.this;
        }
    }
}
