/*
 * Pivots the consolidation cells of one group into one row: the BCM dimensions the model imports,
 * the other dimensions that do not tell measures apart (such as Entity and Period, which mappings
 * read), then one amount column per measure. A cell belongs to the measure whose members it holds on
 * each of that measure's dimensions; its amount is added to that measure's column. Cells of no
 * measure are left out.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;

/**
 * Reduces each group to at most one row. The measure of each cell is found by matching its members
 * against the keys of measureMap.
 */
public class BcmRowToColGroupReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta sourceRowMeta;
    private final List<String> dimensions = new ArrayList<>();
    /**
     * Each key is one combination of dimension members (dimension name to member), and its value
     * is the measure it fills; several keys may name the same measure.
     */
    private final Map<Map<String, String>, String> measureMap;
    private final List<String> measures;
    private final RowMeta resultRowMeta;

    public BcmRowToColGroupReduceFunction(RowMeta rowMeta, String[] importDimensions, Map<Map<String, String>, String> measureMap) {
        this.sourceRowMeta = rowMeta;
        this.measureMap = measureMap;
        // Duplicate measure names are dropped in first-seen order, so values m1, m2, m1 give the
        // columns [m1, m2].
        this.measures = new ArrayList<>(new LinkedHashSet<>(measureMap.values()));
        Set<String> measureDimensions = new LinkedHashSet<>();
        for (Map<String, String> members : measureMap.keySet()) {
            measureDimensions.addAll(members.keySet());
        }
        // The imported dimensions come first, even those the source lacks; they read as null in
        // reduce.
        Set<String> names = new LinkedHashSet<>(Arrays.asList(importDimensions));
        for (Field field : rowMeta.getFields()) {
            // Decimal fields, such as the amount, are left out, as are the dimensions that pick a
            // measure. What remains is carried as a dimension column.
            if (field.getDataType() != DataType.BigDecimalType && !measureDimensions.contains(field.getName())) {
                names.add(field.getName());
            }
        }
        List<Field> fields = new ArrayList<>();
        for (String dimension : names) {
            dimensions.add(dimension);
            // Every dimension column is typed as a string, whatever its type in the source.
            fields.add(new Field(dimension, DataType.StringType));
        }
        for (String measure : measures) {
            fields.add(new Field(measure, DataType.BigDecimalType));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        // The amount is always read from the source's last field, by position.
        int amountIndex = sourceRowMeta.getFieldCount() - 1;
        for (RowX row : rows) {
            String measure = measureOf(row);
            if (measure == null) {
                continue;
            }
            // The dimension values are taken from the first row that matches a measure; later
            // rows' values are not compared with them.
            if (result == null) {
                result = new RowX(resultRowMeta.getFieldCount());
                for (int i = 0; i < dimensions.size(); i++) {
                    int index = sourceRowMeta.getFieldIndex(dimensions.get(i), false);
                    result.set(i, index < 0 ? null : row.get(index));
                }
                for (int i = 0; i < measures.size(); i++) {
                    // Every measure starts at zero, so a measure with no cell in the group reads 0
                    // rather than null.
                    result.set(dimensions.size() + i, BigDecimal.ZERO);
                }
            }
            // With 3 dimensions and measures [m1, m2], a cell of m2 is added to column 3 + 1 = 4.
            int column = dimensions.size() + measures.indexOf(measure);
            Object amount = DataType.convertValue(DataType.BigDecimalType, row.get(amountIndex));
            // A null amount leaves the column's running total unchanged.
            if (amount != null) {
                result.set(column, ((BigDecimal) result.get(column)).add((BigDecimal) amount));
            }
        }
        // A group in which no cell matched any measure emits nothing.
        if (result != null) {
            collector.collect(result);
        }
    }

    private String measureOf(RowX row) {
        // The first key in measureMap's iteration order that matches wins. A key with no members
        // matches every row.
        for (Map.Entry<Map<String, String>, String> entry : measureMap.entrySet()) {
            boolean match = true;
            for (Map.Entry<String, String> member : entry.getKey().entrySet()) {
                int index = sourceRowMeta.getFieldIndex(member.getKey(), false);
                // Members are compared with Objects.equals against strings, so a row value that is
                // not an equal String, or a field missing from the row, fails the match.
                match &= index >= 0 && Objects.equals(member.getValue(), row.get(index));
            }
            if (match) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
