// Stand-in for the host platform: two DataSetX grouped by the key pairs given with on(); the
// function gets, for each key (those of the left set first, in the order they appear), the left
// and the right rows of that key, either possibly empty. Null key values group together.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CoGroupDataSetX extends DataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final CoGroupFunction func;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    CoGroupDataSetX(DataSetX left, DataSetX right, CoGroupFunction func) {
        super(left.session, func.getResultRowMeta(), null);
        this.left = left;
        this.right = right;
        this.func = func;
    }

    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    List<Object[]> compute() {
        Map<List<Object>, List<RowX>> leftGroups = group(left, leftKeys);
        Map<List<Object>, List<RowX>> rightGroups = group(right, rightKeys);
        Set<List<Object>> keys = new LinkedHashSet<>(leftGroups.keySet());
        keys.addAll(rightGroups.keySet());
        List<Object[]> result = new ArrayList<>();
        for (List<Object> key : keys) {
            List<RowX> leftRows = leftGroups.getOrDefault(key, Collections.emptyList());
            List<RowX> rightRows = rightGroups.getOrDefault(key, Collections.emptyList());
            func.coGroup(leftRows, rightRows, rowX -> result.add(rowX.values().clone()));
        }
        return result;
    }

    private static Map<List<Object>, List<RowX>> group(DataSetX dataSetX, List<String> fields) {
        int[] indexes = Keys.indexes(dataSetX.getRowMeta(), fields.toArray(new String[0]));
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (Object[] row : dataSetX.rows()) {
            groups.computeIfAbsent(Keys.of(row, indexes), k -> new ArrayList<>()).add(new RowX(row.clone()));
        }
        return groups;
    }
}
