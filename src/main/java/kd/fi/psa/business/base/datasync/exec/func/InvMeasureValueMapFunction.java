/*
 * Reads an inventory balance row as of the requested period. The balance table keeps a row per
 * balance from the period it began (period) to the last period it holds (endperiod); its balance
 * fields end in "_bal". A measure field the rows lack takes its "_bal" field. The period becomes
 * the requested period's id. A row that began before the requested period and holds no balance in
 * it is dropped (its id becomes 0).
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class InvMeasureValueMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final Long periodId;
    private final Integer periodInteger;
    private final RowMeta resultRowMeta;
    private final int count;
    private final int[] balanceIndexes;
    private final int periodIndex;
    private final int idIndex;

    public InvMeasureValueMapFunction(RowMeta rowMeta, Set<String> sourceMeasures, Long periodId, Integer periodInteger) {
        this.sourceRowMeta = rowMeta;
        this.periodId = periodId;
        this.periodInteger = periodInteger;
        this.count = rowMeta.getFieldCount();
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        List<Integer> balances = new ArrayList<>();
        for (String measure : sourceMeasures) {
            int balance = rowMeta.getFieldIndex(measure + "_bal", false);
            if (rowMeta.getFieldIndex(measure, false) < 0 && balance >= 0) {
                fields.add(new Field(measure, DataType.BigDecimalType));
                balances.add(balance);
            }
        }
        this.balanceIndexes = balances.stream().mapToInt(Integer::intValue).toArray();
        this.periodIndex = rowMeta.getFieldIndex("period", false);
        if (periodIndex >= 0) {
            fields.set(periodIndex, new Field("period", DataType.LongType));
        }
        this.idIndex = rowMeta.getFieldIndex("id", false);
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < count; i++) {
            result.set(i, row.get(i));
        }
        boolean empty = balanceIndexes.length > 0;
        for (int i = 0; i < balanceIndexes.length; i++) {
            Object balance = row.get(balanceIndexes[i]);
            result.set(count + i, DataType.convertValue(DataType.BigDecimalType, balance));
            empty &= balance == null || BigDecimal.ZERO.compareTo((BigDecimal) DataType.convertValue(DataType.BigDecimalType, balance)) == 0;
        }
        if (periodIndex >= 0) {
            Object period = row.get(periodIndex);
            boolean earlier = period != null && periodInteger != null && ((Number) period).intValue() < periodInteger;
            if (earlier && empty && idIndex >= 0) {
                result.set(idIndex, 0L);
            }
            result.set(periodIndex, periodId);
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
