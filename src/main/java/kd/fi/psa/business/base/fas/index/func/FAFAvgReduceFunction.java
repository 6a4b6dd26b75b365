/*
 * Averages the aggregated value of one group of an aggregate step's rows (nulls skipped): one row
 * of the grouping fields and the average under the given field name (null when every value is
 * null).
 */
package kd.fi.psa.business.base.fas.index.func;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.fas.index.IAggregateProcess;

/**
 * Reduces each group to one row: the grouping values, then the average of the aggregate key
 * column.
 */
public class FAFAvgReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final int[] groupIndexes;
    private final int valueIndex;

    public FAFAvgReduceFunction(RowMeta rowMeta, IAggregateProcess process, String field) {
        String[] grouper = process.grouper();
        Field[] fields = new Field[grouper.length + 1];
        this.groupIndexes = new int[grouper.length];
        for (int i = 0; i < grouper.length; i++) {
            // Column positions are looked up once here, so reduce reads each row by index instead
            // of by name.
            groupIndexes[i] = rowMeta.getFieldIndex(grouper[i]);
            fields[i] = rowMeta.getField(groupIndexes[i]).copy();
        }
        // The average's column always comes last, at index grouper.length, under the caller's
        // field name.
        fields[grouper.length] = new Field(field, DataType.BigDecimalType);
        this.valueIndex = rowMeta.getFieldIndex(process.getAggKey());
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        BigDecimal sum = BigDecimal.ZERO;
        int count = 0;
        for (RowX row : rows) {
            // Every row of a group carries the same grouping values, so rewriting them on each row
            // leaves the result unchanged.
            for (int i = 0; i < groupIndexes.length; i++) {
                result.set(i, row.get(groupIndexes[i]));
            }
            Object value = row.get(valueIndex);
            // Null values are neither added nor counted: 2, null, 4 gives sum 6, count 2, average
            // 3.
            if (value != null) {
                sum = sum.add((BigDecimal) DataType.convertValue(DataType.BigDecimalType, value));
                count++;
            }
        }
        // DECIMAL64 keeps 16 significant digits, so a repeating quotient such as 1/3 is rounded
        // instead of throwing; an all-null group gets null, not zero.
        result.set(groupIndexes.length, count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64));
        collector.collect(result);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
