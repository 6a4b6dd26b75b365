/*
 * Map step that masks calculated measures with a dash in detail rows. The constructor resolves
 * each calculated measure name to its column index. Both the value replacement in map and the
 * String retyping in the result meta use those indexes, so the offsets must be filled before
 * buildResultRowMeta runs.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class FAFReportQueryDetailCalMeasureMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final List<Integer> offsetCalMeasureNumbers = new ArrayList<>(4);
    private final RowMeta resultRowMeta;

    public FAFReportQueryDetailCalMeasureMapFunction(RowMeta rowMeta, List<String> calMeasureNumberList) {
        this.setSourceRowMeta(rowMeta);
        for (String calMeasureNumber : calMeasureNumberList) {
            this.offsetCalMeasureNumbers.add(rowMeta.getFieldIndex(calMeasureNumber));
        }
        this.resultRowMeta = buildResultRowMeta();
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        for (Integer offsetCalMeasureNumber : offsetCalMeasureNumbers) {
            // Every listed column is overwritten with "-" whatever its value, null included.
            rowValues[offsetCalMeasureNumber] = "-";
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

    /**
     * 将计算度量为明细的对应的度量字段数据类型改为字符串
     */
    private RowMeta buildResultRowMeta() {
        Field[] sourceFields = this.sourceRowMeta.getFields();
        Field[] resultFields = new Field[sourceFields.length];
        for (int i = 0; i < sourceFields.length; i++) {
            Field sourceFieldCopy = sourceFields[i].copy();
            // contains receives the boxed index, so it compares by value against the stored
            // Integer offsets.
            if (offsetCalMeasureNumbers.contains(i)) {
                sourceFieldCopy.setDataType(DataType.StringType);
            }
            resultFields[i] = sourceFieldCopy;
        }

        return new RowMeta(resultFields);
    }
}
