/*
 * Merges a left-join pair into the left row followed by the link fields of the join info. A link
 * field is taken from the right row's field of that name, or else from the right row's fields
 * other than its key, in order; a left row without a match gets nulls there.
 */
package kd.fi.psa.business.base.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

public class FAFJoinLinkFunction extends JoinFunction {
    private static final long serialVersionUID = 1L;

    private final int leftCount;
    private final String rightField;
    private final List<String> linkFields;
    private final RowMeta resultRowMeta;

    public FAFJoinLinkFunction(RowMeta left, FAFJoinLinkInfo info) {
        setLeftSourceRowMeta(left);
        this.leftCount = left.getFieldCount();
        this.rightField = info.getRightField();
        this.linkFields = new ArrayList<>(info.getLinkFields().keySet());
        List<Field> fields = new ArrayList<>(Arrays.asList(left.getFields()));
        for (Map.Entry<String, DataType> entry : info.getLinkFields().entrySet()) {
            fields.add(new Field(entry.getKey(), entry.getValue()));
        }
        this.resultRowMeta = new RowMeta(fields.toArray(new Field[0]));
    }

    @Override
    public RowX join(RowX left, RowX right) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < leftCount; i++) {
            result.set(i, left == null ? null : left.get(i));
        }
        if (right == null) {
            return result;
        }
        RowMeta rightMeta = getRightSourceRowMeta();
        List<Integer> others = new ArrayList<>();
        for (int i = 0; i < rightMeta.getFieldCount(); i++) {
            if (!rightMeta.getField(i).getName().equals(rightField)) {
                others.add(i);
            }
        }
        for (int i = 0; i < linkFields.size(); i++) {
            int index = rightMeta.getFieldIndex(linkFields.get(i), false);
            if (index < 0 && i < others.size()) {
                index = others.get(i);
            }
            if (index >= 0) {
                result.set(leftCount + i, resultRowMeta.getField(leftCount + i).getDataType().convertValue(right.get(index)));
            }
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
