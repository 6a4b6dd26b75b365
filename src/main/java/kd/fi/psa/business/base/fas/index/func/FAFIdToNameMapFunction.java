/*
 * Shows the members of the result's dimension columns by name: each column named by a dimension
 * of the name map (the organization column among them) becomes a text column holding the member's
 * name, or the value itself when it has none.
 */
package kd.fi.psa.business.base.fas.index.func;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

public class FAFIdToNameMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final Map<Object, String>[] names;

    @SuppressWarnings("unchecked")
    public FAFIdToNameMapFunction(RowMeta rowMeta, String orgNumber, Map<String, Map<Object, String>> namesMap) {
        setSourceRowMeta(rowMeta);
        Field[] fields = new Field[rowMeta.getFieldCount()];
        this.names = new Map[fields.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = rowMeta.getField(i).copy();
            names[i] = namesMap.get(fields[i].getName());
            if (names[i] != null) {
                fields[i].setDataType(DataType.StringType);
            }
        }
        this.resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        for (int i = 0; i < names.length; i++) {
            Object value = row.get(i);
            if (names[i] != null && value != null) {
                String name = names[i].get(value);
                row.set(i, name != null ? name : String.valueOf(value));
            }
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
