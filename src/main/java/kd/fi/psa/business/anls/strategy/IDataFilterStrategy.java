/*
 * Contract for narrowing table rows, using column positions looked up by name and a processing
 * config.
 */
package kd.fi.psa.business.anls.strategy;

import java.util.List;
import java.util.Map;

import kd.fi.psa.business.helper.anls.UpAndDownProcessConfig;

public interface IDataFilterStrategy {
    List<Object[]> filter(List<Object[]> rows, Map<String, Integer> colIndexMap, UpAndDownProcessConfig config);
}
