// Stand-in for the host platform (internal): keys of AlgoX rows for grouping and joining; values
// that stand for the same number or time are equal.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;

final class Keys {
    private Keys() {
    }

    static int[] indexes(RowMeta meta, String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i]);
        }
        return indexes;
    }

    static List<Object> of(Object[] row, int[] indexes) {
        Object[] key = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            Object value = row[indexes[i]];
            if (value instanceof Number) {
                BigDecimal decimal = new BigDecimal(value.toString());
                value = decimal.signum() == 0 ? BigDecimal.ZERO : decimal.stripTrailingZeros();
            } else if (value instanceof Date) {
                value = ((Date) value).getTime();
            }
            key[i] = value;
        }
        return Arrays.asList(key);
    }
}
