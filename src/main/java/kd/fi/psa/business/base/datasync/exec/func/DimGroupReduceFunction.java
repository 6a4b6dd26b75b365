/*
 * Collapses the dimension rows of one entry into a single row, so that joining them to the source
 * rows cannot multiply those. The rows are laid out as the entry id followed by the dimension's
 * flex fields (in the order of the given set); each field keeps the first non-blank value the
 * entry's rows hold.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.ReduceGroupFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;

public class DimGroupReduceFunction extends ReduceGroupFunction {
    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    public DimGroupReduceFunction(Set<String> dimFlexFields) {
        Field[] fields = new Field[dimFlexFields.size() + 1];
        fields[0] = new Field("entryid", DataType.LongType);
        int i = 1;
        for (String field : dimFlexFields) {
            fields[i++] = new Field(field, DataType.StringType);
        }
        this.rowMeta = new RowMeta(fields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX result = null;
        for (RowX row : rows) {
            if (result == null) {
                result = new RowX(rowMeta.getFieldCount());
                result.set(0, row.get(0));
            }
            for (int i = 1; i < rowMeta.getFieldCount(); i++) {
                Object value = row.get(i);
                if (StringUtils.isBlank(result.getString(i)) && value != null && StringUtils.isNotBlank(value.toString())) {
                    result.set(i, value.toString());
                }
            }
        }
        if (result != null) {
            collector.collect(result);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
