/*
 * An index whose result can be compared with itself over periods: the base value types it is
 * computed for, and per value type code the link from a period to the period it is compared with.
 * A roll-up index keeps its periods as they are. The value types asked for are computed from the
 * base values, each read from the column the index names with the base value's prefix.
 */
package kd.fi.psa.business.base.fas.index;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonMetaEnum;

public interface IComparison extends IProcess {
    Set<FAFComparisonMetaEnum> getBaseComparisonTypeSet();

    Map<String, Map<Long, Long>> getLinkMap();

    boolean isIndexRollUp();

    String getPeriodFieldName();

    String getIndexName();

    List<FAFComparisonEnum> getComparisonTypeList();

    String getFieldName(String prefix);
}
