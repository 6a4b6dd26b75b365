/*
 * Builds one insert, update or delete statement on a table for an AlgoX output or a direct
 * execution. An insert takes its columns in order: those filled from each row written (with the
 * row's type, getRowMeta), then those given a fixed value; a fixed number is written into the
 * statement, so that an insert whose fixed values are numbers takes just a row's values. An update
 * sets columns of the rows matched by key columns, both filled from each row written (set columns
 * first). A delete takes conditions, all of which must hold: a column in a list of values, or
 * between two values. Other values are parameters of the statement.
 */
package kd.fi.psa.business.base.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class XSQLBuilder implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String table;
    private final XSQLBuilderType type;
    private final List<Field> rowColumns = new ArrayList<>();
    private final List<String> fixedColumns = new ArrayList<>();
    private final List<Object> fixedValues = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> conditionParams = new ArrayList<>();
    private final List<String> keyColumns = new ArrayList<>();

    public XSQLBuilder(String table, XSQLBuilderType type) {
        this.table = table;
        this.type = type;
    }

    /** A column filled from each row written. */
    public XSQLBuilder insert(String column, DataType dataType) {
        rowColumns.add(new Field(column, dataType));
        return this;
    }

    /** A column given the same value in every row. */
    public XSQLBuilder insert(String column, Object value) {
        fixedColumns.add(column);
        fixedValues.add(value);
        return this;
    }

    /** An update's column set from each row written. */
    public XSQLBuilder set(String column, DataType dataType) {
        return insert(column, dataType);
    }

    /** An update's key column, filled from each row written after the set columns. */
    public XSQLBuilder where(String column, DataType dataType) {
        keyColumns.add(column);
        return insert(column, dataType);
    }

    public XSQLBuilder in(String column, DataType dataType, Collection<?> values) {
        StringBuilder marks = new StringBuilder();
        for (Object value : values) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            conditionParams.add(dataType.convertValue(value));
        }
        conditions.add(marks.length() == 0 ? "1 = 0" : column + " in (" + marks + ")");
        return this;
    }

    public Between betweenAnd(String column, DataType dataType) {
        return new Between(column, dataType);
    }

    /** The columns filled from the rows, as the rows are laid out. */
    public RowMeta getRowMeta() {
        return new RowMeta(rowColumns.toArray(new Field[0]));
    }

    public String toSQL() {
        if (type == XSQLBuilderType.UPDATE) {
            StringBuilder sets = new StringBuilder();
            for (Field field : rowColumns.subList(0, rowColumns.size() - keyColumns.size())) {
                sets.append(sets.length() == 0 ? "" : ", ").append(field.getName()).append(" = ?");
            }
            return "update " + table + " set " + sets + " where " + keyColumns.stream().map(c -> c + " = ?").collect(Collectors.joining(" and "));
        }
        StringBuilder columns = new StringBuilder(), marks = new StringBuilder();
        for (Field field : rowColumns) {
            columns.append(columns.length() == 0 ? "" : ", ").append(field.getName());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        for (int i = 0; i < fixedColumns.size(); i++) {
            columns.append(columns.length() == 0 ? "" : ", ").append(fixedColumns.get(i));
            Object value = fixedValues.get(i);
            marks.append(marks.length() == 0 ? "" : ", ").append(value instanceof Number ? value.toString() : "?");
        }
        return "insert into " + table + " (" + columns + ") values (" + marks + ")";
    }

    public String toDeleteSQL() {
        return "delete from " + table + (conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions));
    }

    /** The parameters of the delete's conditions, or of an insert's fixed values (those not numbers). */
    public Object[] getParams() {
        return (type == XSQLBuilderType.DELETE ? conditionParams : boundFixedValues()).toArray();
    }

    /** The fixed values given as parameters; a number is written into the statement itself. */
    private List<Object> boundFixedValues() {
        List<Object> values = new ArrayList<>();
        for (Object value : fixedValues) {
            if (!(value instanceof Number)) {
                values.add(value);
            }
        }
        return values;
    }

    /** The parameters of an insert of one row: the row's values, converted, then the fixed values. */
    public Object[] getInsertParams(Object[] row) {
        List<Object> fixed = boundFixedValues();
        Object[] params = new Object[rowColumns.size() + fixed.size()];
        for (int i = 0; i < rowColumns.size(); i++) {
            params[i] = rowColumns.get(i).getDataType().convertValue(row[i]);
        }
        for (int i = 0; i < fixed.size(); i++) {
            params[rowColumns.size() + i] = fixed.get(i);
        }
        return params;
    }

    /** The two bounds of a between condition. */
    public class Between implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String column;
        private final DataType dataType;

        Between(String column, DataType dataType) {
            this.column = column;
            this.dataType = dataType;
        }

        public XSQLBuilder params(Object from, Object to) {
            conditions.add(column + " between ? and ?");
            conditionParams.add(dataType.convertValue(from));
            conditionParams.add(dataType.convertValue(to));
            return XSQLBuilder.this;
        }
    }
}
