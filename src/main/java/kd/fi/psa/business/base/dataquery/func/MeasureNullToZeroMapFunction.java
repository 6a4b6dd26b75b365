/*
 * Map step that replaces null values in the named measure columns with BigDecimal zero, leaving
 * every other value and the schema unchanged.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class MeasureNullToZeroMapFunction extends MapFunction {
    private static final long serialVersionUID = -2698703728326884634L;

    private final List<Integer> measureIndexes = new ArrayList<>(16);

    /**
     * @param rowMeta        数据类型
     * @param measureNumbers 要处理的度量编码
     */
    public MeasureNullToZeroMapFunction(RowMeta rowMeta, List<String> measureNumbers) {
        this.setSourceRowMeta(rowMeta);
        for (String measureNumber : measureNumbers) {
            // Names not present in the meta resolve to -1 and are skipped in map, so unknown
            // measure numbers are ignored rather than causing a failure.
            measureIndexes.add(rowMeta.getFieldIndex(measureNumber, false));
        }
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        for (Integer measureIndex : measureIndexes) {
            if (measureIndex != -1) {
                // Only nulls change; an existing value of any type is left as it is.
                if (rowValues[measureIndex] == null) {
                    rowValues[measureIndex] = BigDecimal.ZERO;
                }
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
