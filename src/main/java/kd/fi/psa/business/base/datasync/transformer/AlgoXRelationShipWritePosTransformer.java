/*
 * Writes the dimensions that a schema takes through mapping relationships: for each relationship
 * whose source and target fields are all in the row layout, the row's source values are looked up
 * in the relationship and the target value found is written, converted to the target field's type.
 * A combination with no target value leaves the target as it is.
 */
package kd.fi.psa.business.base.datasync.transformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.fi.psa.common.base.dto.MappingRelationShipDTO;

public class AlgoXRelationShipWritePosTransformer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<WritePos> positions = new ArrayList<>();

    public static AlgoXRelationShipWritePosTransformer buildTransformer(List<MappingRelationShipDTO> relationShips,
            RowMeta rowMeta) {
        AlgoXRelationShipWritePosTransformer transformer = new AlgoXRelationShipWritePosTransformer();
        if (relationShips == null) {
            return transformer;
        }
        for (MappingRelationShipDTO relationShip : relationShips) {
            int target = rowMeta.getFieldIndex(relationShip.getTargetField(), false);
            int[] sources = relationShip.getSourceFields().stream()
                    .mapToInt(field -> rowMeta.getFieldIndex(field, false)).toArray();
            if (target != -1 && sources.length > 0 && Arrays.stream(sources).noneMatch(index -> index == -1)) {
                transformer.positions.add(new WritePos(sources, target, rowMeta.getField(target).getDataType(),
                        relationShip.getValueMap()));
            }
        }
        return transformer;
    }

    public void convert(RowX row, RowMeta rowMeta) {
        for (WritePos pos : positions) {
            StringJoiner key = new StringJoiner(",");
            for (int source : pos.sources) {
                key.add(String.valueOf(row.get(source)));
            }
            String value = pos.values.get(key.toString());
            if (value != null) {
                row.set(pos.target, DataType.convertValue(pos.targetType, value));
            }
        }
    }

    private static final class WritePos implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int[] sources;
        private final int target;
        private final DataType targetType;
        private final Map<String, String> values;

        private WritePos(int[] sources, int target, DataType targetType, Map<String, String> values) {
            this.sources = sources;
            this.target = target;
            this.targetType = targetType;
            this.values = values;
        }
    }
}
