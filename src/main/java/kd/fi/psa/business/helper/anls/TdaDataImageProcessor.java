/*
 * Keeps the design dataset rows whose index column equals the configured value, narrows them with
 * the configured filter strategy, hands their value cells to the style strategy and can then make
 * those cells absolute in place. Both row selections are stored back on the config. filterRows
 * holds the dataset's own row arrays.
 */
package kd.fi.psa.business.helper.anls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

public class TdaDataImageProcessor {
    private static final int DISPLAY_NAME_INDEX = 0;

    public static void process(UpAndDownProcessConfig config) {
        // With no filter value nothing is selected, and the param map and rows stay untouched.
        if (StringUtils.isBlank(config.getIndexColFilterVal())) {
            return;
        }
        config.getParamMap().put("batch", Boolean.TRUE);
        List<Object[]> dataindex = config.getDesignDataSet().getDataindex();
        List<Object[]> rows = config.getDesignDataSet().getRows();
        Map<String, Integer> colIndexMap = new HashMap<>();
        if (dataindex != null) {
            for (int i = 0; i < dataindex.size(); i++) {
                Object[] fieldInfo = dataindex.get(i);
                // Column names in the config are matched against these display names, not field
                // keys.
                String displayName = (String) fieldInfo[DISPLAY_NAME_INDEX];
                colIndexMap.put(displayName, i);
            }
        }
        Integer indexColIndex = colIndexMap.get(config.getIndexCol());
        List<Object[]> filterRows = new ArrayList<>();
        if (rows != null) {
            // Row 0 is skipped. indexCol must name a column in dataindex, because a null position
            // fails when unboxed.
            for (int i = 1; i < rows.size(); i++) {
                Object[] row = rows.get(i);
                String cellText = String.valueOf(row[indexColIndex]);
                if (cellText.equals(config.getIndexColFilterVal())) {
                    filterRows.add(row);
                }
            }
        }
        config.setFilterRows(filterRows);
        // 过滤数据策略
        List<Object[]> filterRows2 = config.getFilterStrategy().filter(filterRows, colIndexMap, config);
        config.setFilterRows2(filterRows2);

        Integer indexValColIndex = colIndexMap.get(config.getIndexValCol());
        List<Object> result = new ArrayList<>(8);
        for (Object[] filterRow2 : filterRows2) {
            Object cellValue = filterRow2[indexValColIndex];
            result.add(cellValue);
        }

        // 添加行样式策略
        config.getStyleStrategy().applyStyle(config, result);
        // The style strategy already received the original cell objects, so making row cells
        // absolute afterwards does not change the signs it saw: a cell of -5.20 is styled as
        // negative yet left in the row as 5.20.
        if ("1".equals(config.getAbsFlag())) {
            for (Object[] row : filterRows2) {
                Object cellValue = row[indexValColIndex];
                if (cellValue instanceof BigDecimal) {
                    BigDecimal bigDecimal = new BigDecimal(cellValue.toString());
                    row[indexValColIndex] = bigDecimal.abs();
                }
            }
        }
    }

}
