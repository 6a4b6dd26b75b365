/*
 * Generic helpers for decision analysis: collecting distinct field values from a DataSet, an
 * order-preserving array difference, an emptiness test over several values, and single-quote
 * wrapping of a string.
 */
package kd.fi.psa.business.anls.gm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 决策分析公共函数
 */
public class DecisionCommonHelper {
    /**
     * 获取指定字段的值集合(clazz为Long时取长整型,否则取字符串),并关闭数据集
     */
    public static <T> Set<T> getFieldValues(DataSet ds, String fieldName, Class<T> clazz) {
        // Nulls are skipped and duplicates collapse in the set. Only Long.class reads values with
        // getLong; any other clazz gets Strings through an unchecked cast. ds is closed in every
        // case, including on error.
        Set<T> set = new HashSet<>(1024);
        try {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // 长整型
                if (Long.class.equals(clazz)) {
                    Long value = row.getLong(fieldName);
                    // 防空
                    if (value != null) {
                        set.add((T) value);
                    }
                    continue;
                }
                String value = row.getString(fieldName);
                if (value != null) {
                    set.add((T) value);
                }
            }
        } finally {
            ds.close();
        }
        return set;
    }

    /**
     * 获取两个数组的差集（保持arr1中的顺序）
     * 例如：arr1 = {a, b, e, c}, arr2 = {a, b, c}
     * 结果：{e}
     */
    public static String[] getDifferenceArraysOrdered(String[] arr1, String... arr2) {
        // If either array is null or empty, arr1 itself is returned, not a copy. Otherwise an arr1
        // element is kept unless an equal non-null arr2 element exists, so duplicates and nulls in
        // arr1 survive; e.g. {a, null, a} minus {a} gives {null}.
        if (isAnyoneEmpty(arr1, arr2)) {
            return arr1;
        }
        List<String> resultList = new ArrayList<>(16);
        for (String element1 : arr1) {
            boolean found = false;

            // 在arr2中查找相同元素
            for (String element2 : arr2) {
                // 有空值跳过
                if (element2 == null) {
                    continue;
                }
                if (element2.equals(element1)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                resultList.add(element1);
            }
        }
        return resultList.toArray(new String[0]);
    }


    /**
     * 一个为null或者空,返回true
     */
    public static boolean isAnyoneEmpty(Object... objects) {
        // With no arguments the loop never runs, and false is returned.
        for (Object object : objects) {
            if (ObjectUtils.isEmpty(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字符串格式化（sql用）
     */
    public static String stringFormat(String s) {
        String format = "'%s'";
        // e.g. abc becomes 'abc', and null becomes 'null'.
        return String.format(format, s);
    }
}
