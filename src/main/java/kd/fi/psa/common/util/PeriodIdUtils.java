/*
 * Finds related analysis periods (psa_analysisperiod, adjustment periods left out) by id: the same
 * period of the previous year, the period just before (for a month, the last month), the periods
 * a year-on-year comparison reads (that period of last year and the period itself) and the periods
 * from the start of the year up to the period. A related period is one of the same level (year,
 * half year, quarter or month), found by its start date.
 */
package kd.fi.psa.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodIdUtils {

    private static final String ENTITY = "psa_analysisperiod";

    /**
     * The id of the same period one year earlier, or null when there is none.
     */
    public static Long getSamePeriodLastYear(long periodId) {
        DynamicObject period = load(periodId);
        if (period == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(period.getDate("startdate"));
        calendar.add(Calendar.YEAR, -1);
        return first(sameLevel(period).and("startdate", "=", calendar.getTime()), null);
    }

    /**
     * The id of the period of the same level just before this one, or null when there is none.
     */
    public static Long getLastMonth(long periodId) {
        DynamicObject period = load(periodId);
        if (period == null) {
            return null;
        }
        return first(sameLevel(period).and("startdate", "<", period.getDate("startdate")), "startdate desc");
    }

    /**
     * The same period of last year, when there is one, and the period itself.
     */
    public static Collection<Long> getPeriodsForYoy(long periodId) {
        List<Long> periodIds = new ArrayList<>(2);
        Long lastYear = getSamePeriodLastYear(periodId);
        if (lastYear != null) {
            periodIds.add(lastYear);
        }
        periodIds.add(periodId);
        return periodIds;
    }

    /**
     * The periods of the same level from the start of the period's year up to the period, in order.
     */
    public static Collection<Long> getPeriodsFromYearStart(long periodId) {
        List<Long> periodIds = new ArrayList<>(12);
        DynamicObject period = load(periodId);
        if (period == null) {
            return periodIds;
        }
        QFilter filter = sameLevel(period).and("year", "=", period.getInt("year"))
                .and("startdate", "<=", period.getDate("startdate"));
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id", filter.toArray(), "startdate asc")) {
            periodIds.add(row.getLong("id"));
        }
        return periodIds;
    }

    private static DynamicObject load(long periodId) {
        return QueryServiceHelper.queryOne(ENTITY, "id,level,year,startdate", new QFilter("id", "=", periodId).toArray());
    }

    private static QFilter sameLevel(DynamicObject period) {
        return new QFilter("level", "=", period.getInt("level")).and("isadjust", "=", "0");
    }

    private static Long first(QFilter filter, String orderBy) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, "id", filter.toArray(), orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }
}
