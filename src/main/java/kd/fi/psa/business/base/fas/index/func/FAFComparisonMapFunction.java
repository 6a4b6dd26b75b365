/*
 * Adds to each result row of an index the requested value types that compare it with other
 * periods: (value - base) / |base|, from the index's own column and the base value's column (null
 * when either is missing or the base is zero).
 */
package kd.fi.psa.business.base.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.fas.index.IComparison;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public class FAFComparisonMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final int valueIndex;
    private final int[] baseIndexes;

    /**
     * The result row is the source row followed by one column per requested value type other than
     * NONE.
     */
    public FAFComparisonMapFunction(RowMeta rowMeta, IComparison comparison) {
        setSourceRowMeta(rowMeta);
        // A negative index stands for a missing column; map then treats the value as null.
        this.valueIndex = rowMeta.getFieldIndex(comparison.getFieldName(FAFComparisonMetaEnum.NONE.getPrefix()), false);
        List<Field> fields = new ArrayList<>(Arrays.asList(rowMeta.getFields()));
        List<Integer> bases = new ArrayList<>();
        for (FAFComparisonEnum type : comparison.getComparisonTypeList()) {
            // NONE is the index's own value and gets no comparison column. The i-th base index
            // matches the i-th added field, which lands at source count plus i.
            if (!FAFComparisonMetaEnum.NONE.eq(type.getMetaEnum())) {
                bases.add(rowMeta.getFieldIndex(comparison.getFieldName(type.getMetaEnum().getPrefix()), false));
                fields.add(new Field(type.getFieldName(), DataType.BigDecimalType));
            }
        }
        this.baseIndexes = bases.stream().mapToInt(Integer::intValue).toArray();
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        // Source columns are copied unchanged first, so the comparison columns keep the order of
        // getComparisonTypeList.
        int count = getSourceRowMeta().getFieldCount();
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < count; i++) {
            result.set(i, row.get(i));
        }
        BigDecimal value = valueIndex < 0 ? null : toDecimal(row.get(valueIndex));
        for (int i = 0; i < baseIndexes.length; i++) {
            BigDecimal base = baseIndexes[i] < 0 ? null : toDecimal(row.get(baseIndexes[i]));
            // A missing value, a missing base or a zero base leaves the comparison column unset
            // instead of dividing.
            if (value != null && base != null && base.signum() != 0) {
                // Dividing by the absolute base keeps the sign as the direction of change: 120
                // against 100 gives 0.2000, and -40 against -50 also gives 0.2000. Scale 4 with
                // HALF_UP.
                result.set(count + i, value.subtract(base).divide(base.abs(), 4, RoundingMode.HALF_UP));
            }
        }
        return result;
    }

    private static BigDecimal toDecimal(Object value) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, value);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
