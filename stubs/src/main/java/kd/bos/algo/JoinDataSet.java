// Stand-in for the host platform: a join of two DataSets on pairs of equal fields (a null key
// matches nothing). finish() gives the matched pairs in the left set's order; a left join adds the
// unmatched left rows, a full join also the unmatched right rows after them, the missing side's
// values null. The result holds the selected left items, then the selected right items (all fields
// of each side when nothing is selected). A left item reads the left fields first and the right
// ones after; a right item the other way round.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    static final int LEFT = 1;
    static final int FULL = 2;

    private final ListDataSet left;
    private final ListDataSet right;
    private final int type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftSelect;
    private String[] rightSelect;

    JoinDataSet(ListDataSet left, ListDataSet right, int type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** Items read from both sides, left fields first. */
    public JoinDataSet select(String[] fields) {
        this.leftSelect = fields;
        this.rightSelect = new String[0];
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftSelect = leftFields;
        this.rightSelect = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        List<Object[]> leftRows = left.rest();
        List<Object[]> rightRows = right.rest();
        int[] leftIndexes = Rows.indexes(leftMeta, leftKeys.toArray(new String[0]));
        int[] rightIndexes = Rows.indexes(rightMeta, rightKeys.toArray(new String[0]));
        Map<List<Object>, List<Integer>> rightByKey = new HashMap<>();
        for (int r = 0; r < rightRows.size(); r++) {
            List<Object> key = Rows.keyOf(rightRows.get(r), rightIndexes);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        int leftCount = leftMeta.getFieldCount();
        int rightCount = rightMeta.getFieldCount();
        boolean[] rightMatched = new boolean[rightRows.size()];
        // each joined row: the left values, then the right values
        List<Object[]> joined = new ArrayList<>();
        for (Object[] leftRow : leftRows) {
            List<Object> key = Rows.keyOf(leftRow, leftIndexes);
            List<Integer> matches = key.contains(null) ? null : rightByKey.get(key);
            if (matches != null) {
                for (int r : matches) {
                    rightMatched[r] = true;
                    joined.add(concat(leftRow, rightRows.get(r), leftCount, rightCount));
                }
            } else {
                joined.add(concat(leftRow, null, leftCount, rightCount));
            }
        }
        if (type == FULL) {
            for (int r = 0; r < rightRows.size(); r++) {
                if (!rightMatched[r]) {
                    joined.add(concat(null, rightRows.get(r), leftCount, rightCount));
                }
            }
        }

        Field[] leftFields = leftMeta.getFields();
        Field[] rightFields = rightMeta.getFields();
        RowMeta leftFirst = new RowMeta(concat(leftFields, rightFields));
        if (leftSelect == null) {
            return Algo.newDataSet(leftFirst, joined);
        }
        Rows.Projection leftPart = Rows.project(leftFirst, joined, leftSelect, null, null);
        Rows.Projection rightPart = leftPart;
        if (rightSelect.length > 0) {
            RowMeta rightFirst = new RowMeta(concat(rightFields, leftFields));
            List<Object[]> swapped = new ArrayList<>(joined.size());
            for (Object[] row : joined) {
                Object[] values = new Object[row.length];
                System.arraycopy(row, leftCount, values, 0, rightCount);
                System.arraycopy(row, 0, values, rightCount, leftCount);
                swapped.add(values);
            }
            rightPart = Rows.project(rightFirst, swapped, rightSelect, null, null);
        }
        Field[] fields = leftPart.fields;
        if (rightSelect.length > 0) {
            fields = concat(leftPart.fields, rightPart.fields);
        }
        List<Object[]> result = new ArrayList<>(joined.size());
        for (int r = 0; r < joined.size(); r++) {
            Object[] values = leftPart.rows.get(r);
            if (rightSelect.length > 0) {
                values = concat(values, rightPart.rows.get(r), leftSelect.length, rightSelect.length);
            }
            result.add(values);
        }
        return Algo.newDataSet(new RowMeta(fields), result);
    }

    private static Object[] concat(Object[] a, Object[] b, int aCount, int bCount) {
        Object[] values = new Object[aCount + bCount];
        if (a != null) {
            System.arraycopy(a, 0, values, 0, aCount);
        }
        if (b != null) {
            System.arraycopy(b, 0, values, aCount, bCount);
        }
        return values;
    }

    private static Field[] concat(Field[] a, Field[] b) {
        Field[] fields = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, fields, a.length, b.length);
        return fields;
    }
}
