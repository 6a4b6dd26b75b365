/*
 * The measures a sync schema takes by condition, by measure number.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.psa.common.base.util.CalculateCondition;

/**
 * Keeps a sync schema's conditional measures by measure number; callers fill the map through
 * getConditions, and it keeps the order they were added in.
 */
public class DataSyncCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, CalculateCondition> conditions = new LinkedHashMap<>();

    public Map<String, CalculateCondition> getConditions() {
        return conditions;
    }

    /**
     * True once any condition has been added; an empty map means the schema takes no measure by
     * condition.
     */
    public boolean isConfig() {
        return !conditions.isEmpty();
    }
}
