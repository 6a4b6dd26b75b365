/*
 * Seeds detail or summary rows, runs the AlgoX summary, incremental summary and recalculation
 * executors, commits each JobSession and reads the summary table back keyed by account. The first
 * test follows detail rows into summary rows and back through fsummaryid. The second recomputes
 * the calculated measures begin and open of p2, then of p1, from the previous period's rows.
 */
package kd.fi.psa.business.base.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.fi.psa.business.base.datasync.exec.AlgoXIncrementSummaryExecutor;
import kd.fi.psa.business.base.datasync.exec.AlgoXRecalculateExec;
import kd.fi.psa.business.base.datasync.exec.AlgoXSummaryExecutor;
import kd.fi.psa.business.base.datasync.exec.data.DataExecRecalculate;
import kd.fi.psa.business.base.datasync.exec.data.DataRecalculateParam;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

/**
 * The summary table built from the detail table (full and incremental), and the
 * calculated measures of a period recomputed from the previous period.
 */
class SummaryExecutorsTest {
    private final SyncSeed seed = SyncSeed.get();

    /**
     * One org and one period, with time type PERIOD. In the increment case, org2's detail is left
     * out because only org1 is listed.
     */
    private DataSyncParams params(long org, long period) {
        DataSyncParams params = new DataSyncParams();
        params.getOrgIdSet().add(org);
        params.getPeriodIdSet().add(period);
        params.setTimeType(TimeTypeEnum.PERIOD.getCode());
        return params;
    }

    /** Summary rows by account: amount (and begin, when the model has it). */
    private static Map<Long, Object[]> summaryByAccount(DynamicObject model, long period, String measures) {
        // row[0] is the account, row[1] the summary fid, and the measures follow from row[2] in
        // the order given. A second row of the same account in the period would replace the first.
        Map<Long, Object[]> rows = new HashMap<>();
        for (Object[] row : Database.query("select faccount, fid, " + measures + " from " + SyncSeed.table(model) + " where fperiod = ?", period).rows) {
            rows.put(((Number) row[0]).longValue(), row);
        }
        return rows;
    }

    private static long summaryIdOfDetail(DynamicObject model, long detailId) {
        // fsummaryid links a detail row to the summary row it was folded into.
        return ((Number) Database.query("select fsummaryid from " + SyncSeed.table(model) + "_d where fid = ?", detailId).rows.get(0)[0]).longValue();
    }

    @Test
    void summaryThenIncrement() {
        DynamicObject model = seed.model(null, seed.amount);
        // Details 901 and 902 sum to 10 + 5 = 15 on 1001, and 903 gives 7 on 6001.
        SyncSeed.detail(model, 901, seed.org1, seed.p1, seed.acct1001, "10");
        SyncSeed.detail(model, 902, seed.org1, seed.p1, seed.acct1001, "5");
        SyncSeed.detail(model, 903, seed.org1, seed.p1, seed.acct6001, "7");

        JobSession session = new AlgoXSummaryExecutor(model, params(seed.org1, seed.p1)).exec();
        // The summary table is read only after the session is committed.
        session.commit();

        Map<Long, Object[]> sums = summaryByAccount(model, seed.p1, "famount");
        assertEquals(2, sums.size());
        assertEquals(0, new BigDecimal("15").compareTo((BigDecimal) sums.get(seed.acct1001)[2]));
        assertEquals(0, new BigDecimal("7").compareTo((BigDecimal) sums.get(seed.acct6001)[2]));
        long sum1001 = ((Number) sums.get(seed.acct1001)[1]).longValue();
        assertEquals(sum1001, summaryIdOfDetail(model, 901));
        assertEquals(sum1001, summaryIdOfDetail(model, 902));

        // Incremental: a new detail of an existing combination is added to its row, one of a new
        // combination makes a row of its own.
        SyncSeed.detail(model, 904, seed.org1, seed.p1, seed.acct1001, "3");
        SyncSeed.detail(model, 905, seed.org2, seed.p1, seed.acct6001, "4");
        // The increment adds 3 to 1001's row, making 18, and keeps that row's fid. Detail 905 of
        // org2 is outside the params and keeps summary id 0.
        JobSession increment = new AlgoXIncrementSummaryExecutor(model, params(seed.org1, seed.p1)).exec();
        increment.commit();

        sums = summaryByAccount(model, seed.p1, "famount");
        assertEquals(0, new BigDecimal("18").compareTo((BigDecimal) sums.get(seed.acct1001)[2]));
        assertEquals(sum1001, ((Number) sums.get(seed.acct1001)[1]).longValue());
        assertEquals(sum1001, summaryIdOfDetail(model, 904));
        assertEquals(0L, summaryIdOfDetail(model, 905), "another org's detail is left for its own run");
    }

    @Test
    void recalculateFromPreviousPeriod() {
        // Both are calculated (type "2") from amount. begin names the attribute periodyear; open
        // names none.
        DynamicObject begin = IndexSeed.save("psa_measure", "number", "begin", "name", "begin", "measuretype", "2",
                "measure", seed.amount, "dimensionattrnb", "periodyear");
        DynamicObject open = IndexSeed.save("psa_measure", "number", "open", "name", "open", "measuretype", "2",
                "measure", seed.amount);
        DynamicObject model = seed.model(null, seed.amount, begin, open);
        // p1 holds 1001 = 100 and 6001 = 40; p2 holds only 1001 = 30.
        SyncSeed.summary(model, 911, seed.org1, seed.p1, seed.acct1001, "100");
        SyncSeed.summary(model, 912, seed.org1, seed.p1, seed.acct6001, "40");
        SyncSeed.summary(model, 913, seed.org1, seed.p2, seed.acct1001, "30");

        DataRecalculateParam param = new DataRecalculateParam();
        param.setPeriodId(seed.p2);
        param.getOrgIdSet().add(seed.org1);
        JobSession session = AlgoX.createSession("recalc");
        new AlgoXRecalculateExec(new DataExecRecalculate(model, param)).exec(session);
        session.commit();

        // Here index 2 is amount, 3 is begin and 4 is open.
        Map<Long, Object[]> p2 = summaryByAccount(model, seed.p2, "famount, fbegin, fopen");
        assertEquals(2, p2.size());
        // A measure naming no period attribute carries over for profit-and-loss type 0 accounts only.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) p2.get(seed.acct1001)[4]));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) p2.get(seed.acct6001)[4]));
        // 1001's begin in p2 takes p1's amount of 100, while its own amount stays 30.
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) p2.get(seed.acct1001)[3]));
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) p2.get(seed.acct1001)[2]));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) p2.get(seed.acct6001)[3]), "a previous row without a current one is complemented");
        // The complemented 6001 row gets amount 0 beside begin 40.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) p2.get(seed.acct6001)[2]));

        // Across a year the attribute differs and nothing carries over.
        param.setPeriodId(seed.p1);
        // p0 holds 55 for 1001, yet p1's begin comes out 0.
        SyncSeed.summary(model, 914, seed.org1, seed.p0, seed.acct1001, "55");
        JobSession again = AlgoX.createSession("recalc");
        new AlgoXRecalculateExec(new DataExecRecalculate(model, param)).exec(again);
        again.commit();
        Object[] p1 = summaryByAccount(model, seed.p1, "famount, fbegin").get(seed.acct1001);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) p1[3]));
    }
}
