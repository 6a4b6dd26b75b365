/*
 * Builds an elementary index with a period dimension and a filter list (org first, then the period
 * dimension's number "in" the requested periods), and passes both to getCustomIndexFilter together
 * with an offset and an empty map. The helper returns filters whose period values are shifted and
 * fills the map from each period read to the requested period it stands for. Analysis months shift
 * month by month, and accounting periods of bd_period shift by 12 to the same month of the year
 * before. A quarter rolls up only into the months of its own year.
 */
package kd.fi.psa.business.base.fas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.fas.index.model.FAFElementaryIndex;

/**
 * The periods an offset index reads, and the months an analysis period rolls up.
 */
class FafIndexPeriodHelperTest {

    private static List<QFilter> shift(DynamicObject dimension, int offset, Map<Long, Long> links, Object... periods) {
        FAFElementaryIndex index = new FAFElementaryIndex(null, 1L);
        index.setDimensionPeriod(dimension);
        // The org filter must come back unchanged and in first place; only the period filter is
        // expected to change.
        List<QFilter> filters = Arrays.asList(new QFilter("org", "in", new Object[]{7L}), new QFilter(dimension.getString("number"), "in", periods));
        return FafIndexPeriodHelper.getCustomIndexFilter(index, filters, offset, links);
    }

    @Test
    void offsetShiftsAnalysisAndAccountingPeriods() {
        long jan = IndexSeed.month(2091, 1), feb = IndexSeed.month(2091, 2), dec = IndexSeed.month(2090, 12);
        Map<Long, Long> links = new HashMap<>();
        List<QFilter> filters = shift(IndexSeed.dimension("f8period", "5", "psa_analysisperiod"), -1, links, jan, feb);
        assertEquals("org", filters.get(0).getProperty());
        // An offset of -1 on Jan and Feb 2091 reads Dec 2090 and Jan 2091, and links maps each
        // read period to the requested one: Dec 2090 to Jan, Jan to Feb.
        assertEquals(new HashMap<Long, Long>() {{ put(dec, jan); put(jan, feb); }}, links);

        long p1 = (Long) IndexSeed.save("bd_period", "number", "209103", "periodtype", 81L).getPkValue();
        long p0 = (Long) IndexSeed.save("bd_period", "number", "209003", "periodtype", 81L).getPkValue();
        links.clear();
        // With -12 on accounting period 209103 the helper reads 209003, and links maps 209003 back
        // to 209103.
        filters = shift(IndexSeed.dimension("f8acct", "5", "bd_period"), -12, links, p1);
        assertEquals(Arrays.asList(p0), Arrays.stream((Object[]) filters.get(1).getValue()).collect(Collectors.toList()));
        assertEquals(p1, links.get(p0));
    }

    @Test
    void quarterRollsUpToItsOwnYearsMonths() {
        long apr = IndexSeed.month(2092, 4), may = IndexSeed.month(2092, 5), jun = IndexSeed.month(2092, 6);
        // April of the next year is saved too, so the roll-up must match on the year as well as on
        // the quarter.
        IndexSeed.month(2093, 4);
        // yquarter 20922 is the year times ten plus the quarter, and level 3 marks a quarter, as
        // months are saved with level 4.
        long q2 = (Long) IndexSeed.save("psa_analysisperiod", "number", "FY2092.Q02", "year", 2092, "yquarter", 20922,
                "ymonth", 0, "level", 3, "isadjust", false).getPkValue();
        List<QFilter> filters = FafIndexRollupPeriodHelper.getRollUpPeriod(
                Arrays.asList(new QFilter("period", "in", new Object[]{q2})), "quarterly_analysis", "period");
        // The quarter's filter is replaced by its three months in order, leaving out April of the
        // following year.
        assertEquals(Arrays.asList(apr, may, jun), filters.get(0).getValue());
    }
}
