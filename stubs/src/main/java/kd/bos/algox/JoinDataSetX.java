// Stand-in for the host platform: a join of two DataSetX on pairs of equal fields (a null key
// matches nothing): the matched pairs in the left set's order; a left join adds the unmatched left
// rows, a full join also the unmatched right rows after them. As a set itself its rows hold the
// left values, then the right values (null for the missing side); withFunc merges each pair with a
// JoinFunction instead, which gets null for the missing side.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

public class JoinDataSetX extends DataSetX {
    static final int LEFT = 1;
    static final int FULL = 2;

    private final DataSetX left;
    private final DataSetX right;
    private final int type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, int type) {
        super(left.session, joinedMeta(left.getRowMeta(), right.getRowMeta()), null);
        this.left = left;
        this.right = right;
        this.type = type;
    }

    private static RowMeta joinedMeta(RowMeta left, RowMeta right) {
        Field[] fields = Arrays.copyOf(left.getFields(), left.getFieldCount() + right.getFieldCount());
        System.arraycopy(right.getFields(), 0, fields, left.getFieldCount(), right.getFieldCount());
        return new RowMeta(fields);
    }

    public JoinDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public DataSetX withFunc(JoinFunction func) {
        if (func.getRightSourceRowMeta() == null) {
            func.setRightSourceRowMeta(right.getRowMeta());
        }
        return new DataSetX(session, func.getResultRowMeta(), () -> {
            List<Object[]> result = new ArrayList<>();
            for (Object[][] pair : pairs()) {
                RowX leftRow = pair[0] == null ? null : new RowX(pair[0].clone());
                RowX rightRow = pair[1] == null ? null : new RowX(pair[1].clone());
                result.add(func.join(leftRow, rightRow).values().clone());
            }
            return result;
        });
    }

    @Override
    List<Object[]> compute() {
        int leftCount = left.getRowMeta().getFieldCount();
        int rightCount = right.getRowMeta().getFieldCount();
        List<Object[]> result = new ArrayList<>();
        for (Object[][] pair : pairs()) {
            Object[] values = new Object[leftCount + rightCount];
            if (pair[0] != null) {
                System.arraycopy(pair[0], 0, values, 0, leftCount);
            }
            if (pair[1] != null) {
                System.arraycopy(pair[1], 0, values, leftCount, rightCount);
            }
            result.add(values);
        }
        return result;
    }

    /** The joined pairs of left and right rows; the missing side is null. */
    private List<Object[][]> pairs() {
        int[] leftIndexes = Keys.indexes(left.getRowMeta(), leftKeys.toArray(new String[0]));
        int[] rightIndexes = Keys.indexes(right.getRowMeta(), rightKeys.toArray(new String[0]));
        List<Object[]> leftRows = left.rows();
        List<Object[]> rightRows = right.rows();
        Map<List<Object>, List<Integer>> rightByKey = new HashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = Keys.of(rightRows.get(r), rightIndexes);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        boolean[] rightMatched = new boolean[rightRows.size()];
        List<Object[][]> pairs = new ArrayList<>();
        for (Object[] leftRow : leftRows) {
            List<Object> key = Keys.of(leftRow, leftIndexes);
            List<Integer> matches = key.contains(null) ? null : rightByKey.get(key);
            if (matches != null) {
                for (int r : matches) {
                    rightMatched[r] = true;
                    pairs.add(new Object[][]{leftRow, rightRows.get(r)});
                }
            } else {
                pairs.add(new Object[][]{leftRow, null});
            }
        }
        if (type == FULL) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!rightMatched[r]) {
                    pairs.add(new Object[][]{null, rightRows.get(r)});
                }
            }
        }
        return pairs;
    }
}
