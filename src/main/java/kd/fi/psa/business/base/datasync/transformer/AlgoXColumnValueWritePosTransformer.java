/*
 * Folds the members of several source dimensions into one value column: the members a source row
 * holds in those dimensions (joined with ",", in the order of the dimensions) name the target
 * field that receives the row's value (the first column of the source row, the cube's amount). A
 * combination that names no target field writes nothing.
 */
package kd.fi.psa.business.base.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class AlgoXColumnValueWritePosTransformer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int[] sourceIndexes;
    private final Map<String, Integer> targetIndexes = new HashMap<>();
    private final Map<String, DataType> targetTypes = new HashMap<>();

    private AlgoXColumnValueWritePosTransformer(int[] sourceIndexes) {
        this.sourceIndexes = sourceIndexes;
    }

    /**
     * @param transformFieldMap member combination -> target field
     * @param dims              the source dimensions whose members are folded
     */
    public static AlgoXColumnValueWritePosTransformer buildMulToSingleFieldTransformer(RowMeta newRowMeta,
            RowMeta rowMeta, Map<String, String> transformFieldMap, List<String> dims) {
        List<String> sources = dims == null ? new ArrayList<>() : dims;
        AlgoXColumnValueWritePosTransformer transformer = new AlgoXColumnValueWritePosTransformer(
                sources.stream().mapToInt(rowMeta::getFieldIndex).toArray());
        if (transformFieldMap != null) {
            for (Map.Entry<String, String> entry : transformFieldMap.entrySet()) {
                int index = newRowMeta.getFieldIndex(entry.getValue(), false);
                if (index != -1) {
                    transformer.targetIndexes.put(entry.getKey(), index);
                    transformer.targetTypes.put(entry.getKey(), newRowMeta.getField(index).getDataType());
                }
            }
        }
        return transformer;
    }

    public void convert(RowX source, RowX target) {
        if (sourceIndexes.length == 0) {
            return;
        }
        StringJoiner key = new StringJoiner(",");
        for (int index : sourceIndexes) {
            key.add(String.valueOf(source.get(index)));
        }
        Integer index = targetIndexes.get(key.toString());
        if (index != null) {
            target.set(index, DataType.convertValue(targetTypes.get(key.toString()), source.get(0)));
        }
    }
}
