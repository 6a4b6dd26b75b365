// Stand-in for the host platform (internal): row helpers of the DataSet engine: select items over
// rows, keys for grouping and joining, and the order of values.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class Rows {
    private Rows() {
    }

    /** Fields and rows of a projection. */
    static final class Projection {
        final Field[] fields;
        final List<Object[]> rows;

        Projection(Field[] fields, List<Object[]> rows) {
            this.fields = fields;
            this.rows = rows;
        }
    }

    /**
     * Each item is a field name, copied with its type, or an expression evaluated on the database; it
     * is named by names[i] when given, else by its alias, else by the field name or the expression text.
     */
    static Projection project(RowMeta meta, List<Object[]> rows, String[] items, String[] names, Map<String, Object> params) {
        Field[] fields = new Field[items.length];
        int[] sources = new int[items.length];
        List<String> exprs = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            String[] parts = Expressions.splitAlias(items[i]);
            String name = names != null && names[i] != null ? names[i] : parts[1];
            int index = meta.getFieldIndex(parts[0], false);
            if (index >= 0) {
                sources[i] = index;
                fields[i] = meta.getField(index).rename(name != null ? name : meta.getField(index).getName());
            } else {
                sources[i] = -1 - exprs.size();
                exprs.add(parts[0]);
                fields[i] = new Field(name != null ? name : parts[0], null);
            }
        }
        Expressions.Evaluation evaluation = null;
        if (!exprs.isEmpty()) {
            evaluation = Expressions.evaluate(meta, rows, exprs, params);
            for (int i = 0; i < items.length; i++) {
                if (sources[i] < 0) {
                    fields[i].setDataType(evaluation.types[-1 - sources[i]]);
                }
            }
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Object[] row = rows.get(r);
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = sources[i] >= 0 ? row[sources[i]] : evaluation.values.get(r)[-1 - sources[i]];
            }
            result.add(values);
        }
        return new Projection(fields, result);
    }

    /** A value that equals another's when both stand for the same number, time or text. */
    static Object keyOf(Object value) {
        if (value instanceof Number) {
            BigDecimal decimal = DataType.toBigDecimal(value);
            return decimal.signum() == 0 ? BigDecimal.ZERO : decimal.stripTrailingZeros();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    static List<Object> keyOf(Object[] row, int[] indexes) {
        Object[] key = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            key[i] = keyOf(row[indexes[i]]);
        }
        return Arrays.asList(key);
    }

    static int[] indexes(RowMeta meta, String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i].trim());
        }
        return indexes;
    }

    /** Orders values, null first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return DataType.toBigDecimal(a).compareTo(DataType.toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
