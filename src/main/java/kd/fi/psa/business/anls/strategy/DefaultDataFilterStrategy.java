/*
 * Keeps only the rows whose configured custom column equals the configured filter value, finding
 * the column's position by name in colIndexMap. If no column is configured or its name is unknown,
 * the input list is returned unchanged.
 */
package kd.fi.psa.business.anls.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.psa.business.helper.anls.UpAndDownProcessConfig;

public class DefaultDataFilterStrategy implements IDataFilterStrategy {
    @Override
    public List<Object[]> filter(List<Object[]> rows, Map<String, Integer> colIndexMap, UpAndDownProcessConfig config) {
        List<Object[]> result = new ArrayList<Object[]>();
        if (StringUtils.isBlank(config.getCustomCol())) {
            return rows;
        }
        Integer customColIndex = colIndexMap.get(config.getCustomCol());
        if (customColIndex == null) {
            return rows;
        }
        for (Object[] row : rows) {
            // String.valueOf turns a null cell into "null", so a null cell matches only a filter
            // value of "null".
            String value = String.valueOf(row[customColIndex]);
            if (value.equals(config.getCustomColFilterVal())) {
                result.add(row);
            }
        }
        return result;
    }
}
