/*
 * Reads the settings of an analysis system's measures: getMeasureScaleMap gives the precision
 * (decimal places) of each of the given measures, by number.
 */
package kd.fi.psa.common.base.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFMeasureHelper {

    private FAFMeasureHelper() {
    }

    public static Map<String, Integer> getMeasureScaleMap(long systemId, List<String> measureNumbers) {
        Map<String, Integer> scaleMap = new HashMap<>(measureNumbers.size());
        QFilter filter = new QFilter("system", "=", systemId).and("number", "in", measureNumbers);
        for (DynamicObject measure : QueryServiceHelper.query("psa_measure", "number,precision", filter.toArray())) {
            scaleMap.put(measure.getString("number"), measure.getInt("precision"));
        }
        return scaleMap;
    }
}
