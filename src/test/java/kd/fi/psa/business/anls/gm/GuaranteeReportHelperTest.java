/*
 * Checks how GuaranteeReportHelper builds each guarantee contract's current duty, how
 * AmountTransHelper handles amounts it has no rate for, and how contract terms are written out and
 * banded. params() seeds the contracts and supplies the shared query: root org, an end date of
 * 2024-06-30 and a CNY target. The dataset tests load rows into maps keyed by id, so row order
 * never matters. The term tests pass whole calendar days built by day().
 */
package kd.fi.psa.business.anls.gm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.anls.GuaranteeSeed;

/**
 * Each guarantee contract's current duty, in the target currency.
 */
class GuaranteeReportHelperTest {

    /**
     * Parses yyyy-mm-dd text through java.sql.Date.valueOf, which gives local midnight, so term
     * checks work on whole days with no time part.
     */
    static Date day(String text) {
        return new Date(java.sql.Date.valueOf(text).getTime());
    }

    static Map<String, Object> params() {
        // Seeding here means every test that calls params() has the contracts, whatever order
        // JUnit runs the tests in.
        GuaranteeSeed.contracts();
        Map<String, Object> params = new HashMap<>();
        params.put("bos_org", AnlsSeed.root);
        params.put("enddate", "2024-06-30 00:00:00");
        params.put("currency", GuaranteeSeed.cny);
        return params;
    }

    @Test
    void dutyIsTheOutstandingLoanTimesTheRatioInTheTargetCurrency() {
        Map<Long, Row> byContract = new HashMap<>();
        // Lists the root and both children, so a contract of any of these orgs can appear;
        // try-with-resources closes the DataSet once it has been read.
        try (DataSet ds = GuaranteeReportHelper.getGuaranteeContractDataSet(params(),
                Arrays.asList(AnlsSeed.root, AnlsSeed.childA, AnlsSeed.childB))) {
            for (Row row : ds) {
                byContract.put(row.getLong("id"), row);
            }
        }
        // Contract 3 must be filtered out of the dataset for these parameters.
        assertFalse(byContract.containsKey(GuaranteeSeed.contract3));
        Row first = byContract.get(GuaranteeSeed.contract1);
        Row second = byContract.get(GuaranteeSeed.contract2);
        // (800 - 200) x 50%
        assertEquals(0, new BigDecimal("300").compareTo(first.getBigDecimal("dutyamount")));
        // Contract 1 is marked as inside the group, which GuaranteeHandlersTest counts as the 300
        // inside.
        assertEquals("inner", first.getString("isinner"));
        // 400 USD x 100% x 7
        assertEquals(0, new BigDecimal("2800").compareTo(second.getBigDecimal("dutyamount")));
        assertEquals("noinner", second.getString("isinner"));
        // A flag of "1" says contract 2 carries a change, and its amount below is taken from that
        // change.
        assertEquals("1", second.getString("ischange"));
        // the change's 600 USD, at 7
        assertEquals(0, new BigDecimal("4200").compareTo(second.getBigDecimal("amount")));
        // Reads the row's end date back as a LocalDate, so 2025-09-30 is compared with no
        // time-of-day part.
        assertEquals(java.time.LocalDate.of(2025, 9, 30), GuaranteeReportHelper.date2LocalDate(second.getDate("enddate")));
        // The org column holds child A, the contract's own org, not the root the query started
        // from.
        assertEquals(AnlsSeed.childA, first.getLong("org").longValue());
    }

    @Test
    void conversionPassesThroughAmountsWithoutRate() {
        // Seeded only so that GuaranteeSeed.usd exists.
        GuaranteeSeed.contracts();
        // a row without currency, and a foreign amount converted with no org to take a rate table from
        DataSet ds = AmountTransHelper.createRow("test", new String[]{"currency", "amount"},
                new DataType[]{DataType.LongType, DataType.BigDecimalType},
                Arrays.asList(new Object[]{null, new BigDecimal("5")}, new Object[]{GuaranteeSeed.usd, new BigDecimal("3")}));
        Map<Long, BigDecimal> amounts = new HashMap<>();
        // HashMap accepts a null key, so the row without a currency can be looked up below with
        // get(null).
        try (DataSet converted = AmountTransHelper.tranDataSetRate(ds, null, null, "currency", Collections.singleton("amount"), null)) {
            for (Row row : converted) {
                amounts.put(row.getLong("currency"), row.getBigDecimal("amount"));
            }
        }
        // Both amounts come back unchanged: 5 with no currency, and 3 USD with no org to take a
        // rate from.
        assertEquals(0, new BigDecimal("5").compareTo(amounts.get(null)));
        assertEquals(0, new BigDecimal("3").compareTo(amounts.get(GuaranteeSeed.usd)));
    }

    @Test
    void termsFollowTheMonthEndRules() {
        // From 2024-01-01, one year lands on 2025-01-01, two months on 2025-03-01, and three days
        // on 2025-03-04; the "1m" cases show that zero parts are left out.
        assertEquals("1y2m3d", GuaranteeReportHelper.getDiff_ymd(day("2024-01-01"), day("2025-03-04")));
        // to a month's last day from a later day of the month counts a whole month
        assertEquals("1m", GuaranteeReportHelper.getDiff_ymd(day("2024-01-31"), day("2024-02-29")));
        // from a month's last day to a month's last day counts whole months
        assertEquals("1m", GuaranteeReportHelper.getDiff_ymd(day("2024-02-29"), day("2024-03-31")));
        // An end date before the start date gives empty text.
        assertEquals("", GuaranteeReportHelper.getDiff_ymd(day("2024-05-01"), day("2024-04-01")));
    }

    @Test
    void residualTermsBandFromTheQueryDate() {
        Map<Long, Object[]> bands = new HashMap<>();
        // Keeps only id and the two dates before banding, so the residual term is measured from
        // 2025-06-30 to each contract's end date.
        try (DataSet ds = GuaranteeReportHelper.addTermByType(GuaranteeReportHelper.getGuaranteeContractDataSet(params(),
                Arrays.asList(AnlsSeed.childA)).select("id,begindate,enddate"), "residual", day("2025-06-30"), false)) {
            for (Row row : ds) {
                bands.put(row.getLong("id"), new Object[]{row.getString("term"), row.getInteger("termsort")});
            }
        }
        // contract 1 ends 2026-12-31: 1y6m left; contract 2 ends 2025-09-30: within a year
        assertEquals("oneyear_to_threeeyear", bands.get(GuaranteeSeed.contract1)[0]);
        // Sort value 0 belongs to the within-a-year band.
        assertEquals(0, bands.get(GuaranteeSeed.contract2)[1]);
    }
}
