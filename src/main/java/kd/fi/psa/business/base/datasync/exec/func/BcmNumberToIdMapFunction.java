/*
 * Puts the model's member ids in place of the BCM member numbers of the imported dimensions; a
 * number the dimension does not know becomes null.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.impl.BcmSyncDimension;

/**
 * Converts values column by column by position. The result keeps the source's fields and order,
 * and only the mapped columns become Long.
 */
public class BcmNumberToIdMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final BcmSyncDimension[] dimensions;
    private final RowMeta resultRowMeta;

    public BcmNumberToIdMapFunction(RowMeta rowMeta, Map<String, BcmSyncDimension> dimensionMap) {
        // sourceRowMeta is the field inherited from MapFunction.
        this.sourceRowMeta = rowMeta;
        // The fields are replaced in a cloned array, not in the array getFields returned.
        Field[] fields = rowMeta.getFields().clone();
        // Indexed by column; null marks a column that passes through unchanged.
        dimensions = new BcmSyncDimension[fields.length];
        for (int i = 0; i < fields.length; i++) {
            BcmSyncDimension dimension = dimensionMap.get(fields[i].getName());
            if (dimension != null) {
                dimensions[i] = dimension;
                fields[i] = new Field(fields[i].getName(), DataType.LongType);
            }
        }
        resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        for (int i = 0; i < dimensions.length; i++) {
            if (dimensions[i] != null) {
                Object number = row.get(i);
                // The row is changed in place. The number is read as text, so a value of 1001 is
                // looked up as "1001", and null stays null without a lookup.
                row.set(i, number == null ? null : DataType.convertValue(DataType.LongType, dimensions[i].numberToId(String.valueOf(number))));
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
