/*
 * Pivots rows of Object arrays. Rows that share the same kept-column values merge into one output
 * row, and each value of the pivot column becomes a value column, placed in subjectList order.
 * buildValueMap groups rows under a "|"-joined composite key in first-seen order; pivot then
 * splits that key back into the leading cells and appends one cell per subject.
 */
package kd.fi.psa.business.helper.anls;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.ObjectUtils;

public class ArrayPivotTransformer {

    // 行转列
    public static List<Object[]> pivot(List<Object[]> data,
                                       int[] keyCols,        // 保持原样的列
                                       int pivotCol,         // 生成标题的列
                                       int valueCol,
                                       List<String> subjectList) {

        // ======== 第一步：数据聚合 ========
        Map<String, Map<String, Object>> valueMap = buildValueMap(data, keyCols, pivotCol, valueCol);

        // ======== 第二步：动态生成新结构 ========
        List<Object[]> result = new ArrayList<>(valueMap.size());

        for (Map.Entry<String, Map<String, Object>> entry : valueMap.entrySet()) {
            // The -1 limit keeps trailing empty strings, so empty kept values still fill their
            // slots. Kept cells come back as Strings, with null or empty values as "".
            String[] keys = entry.getKey().split("\\|", -1);
            for (int k = 0; k < keys.length; k++) {
                keys[k] = decodeKeyPart(keys[k]);
            }
            // The output width is the kept columns plus one column per subject; a subject missing
            // from a group leaves null.
            Object[] newRow = new Object[keyCols.length + subjectList.size()];

            // 复制保留列
            System.arraycopy(keys, 0, newRow, 0, keyCols.length);


            // 填充科目数据（按subjectList顺序）
            Map<String, Object> rowValues = entry.getValue();
            for (int i = 0; i < subjectList.size(); i++) {
                newRow[keyCols.length + i] = rowValues.get(subjectList.get(i));
            }

            result.add(newRow);
        }

        return result;
    }

    private static String buildCompositeKey(Object[] row, int[] keyCols) {
        // Null and empty cells both map to "", so they fall into the same group.
        return Arrays.stream(keyCols)
                .mapToObj(col -> ObjectUtils.isEmpty(row[col]) ? "" : encodeKeyPart(row[col].toString()))
                .collect(Collectors.joining("|"));
    }

    // Encodes "%" and "|" inside a kept value so that the "|" separator stays unambiguous.
    private static String encodeKeyPart(String s) {
        return s.replace("%", "%25").replace("|", "%7C");
    }

    private static String decodeKeyPart(String s) {
        return s.replace("%7C", "|").replace("%25", "%");
    }


    // 构建 ：<主键，<标题，值>>
    private static Map<String, Map<String, Object>> buildValueMap(List<Object[]> data,
                                                                  int[] keyCols,
                                                                  int pivotCol,
                                                                  int valueCol) {
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();
        for (Object[] row : data) {
            String compositeKey = buildCompositeKey(row, keyCols);
            // If a group repeats a subject, the later row's value overwrites the earlier one.
            String subject = row[pivotCol].toString();
            Object value = row[valueCol];

            // The LinkedHashMap keeps groups in first-appearance order; the inner map's order does
            // not matter because output order comes from subjectList.
            map.computeIfAbsent(compositeKey, k -> new HashMap<>())
                    .put(subject, value);
        }
        return map;
    }


}
