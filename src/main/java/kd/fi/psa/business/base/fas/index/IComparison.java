/*
 * An index whose result can be compared with itself over periods: the base value types it is
 * computed for, and per value type code the link from a period to the period it is compared with.
 * A roll-up index keeps its periods as they are.
 */
package kd.fi.psa.business.base.fas.index;

import java.util.Map;
import java.util.Set;

import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public interface IComparison extends IProcess {
    Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet();

    Map<String, Map<Long, Long>> getLinkMap();

    boolean isIndexRollUp();

    String getPeriodFieldName();

    String getIndexName();
}
