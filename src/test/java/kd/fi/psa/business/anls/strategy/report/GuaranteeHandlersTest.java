/*
 * Puts the guarantee handlers over the two seeded contracts, which give 300 of duty inside the
 * group and 2800 outside. Charts get the root org, an end date of 2024-06-30, a CNY target and
 * unit 1. Reports go through reportRows. The same 3100 total shows up across the term bands, the
 * inside/outside split and child A's subordinate share.
 */
package kd.fi.psa.business.anls.strategy.report;

import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.compare;
import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.reportRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.anls.GuaranteeSeed;

/**
 * The guarantee charts and reports over the contracts' duties (300 inside the group by contract 1,
 * 2800 outside by contract 2, both of child A).
 */
class GuaranteeHandlersTest {
    @BeforeAll
    static void seed() {
        GuaranteeSeed.contracts();
    }

    /**
     * Builds fresh parameters on each call, so no test sees another test's changes.
     */
    static List<Object[]> chart(String type) {
        Map<String, Object> params = new HashMap<>();
        params.put("bos_org", String.valueOf(AnlsSeed.root));
        params.put("enddate", "2024-06-30 00:00:00");
        params.put("currency", GuaranteeSeed.cny);
        params.put("amountunit", "1");
        return DataHandlerStrategy.getStrategy(type).buildData(new ArrayList<>(), params);
    }

    @Test
    void termBandsInsideOutsideAndSubordinateShares() {
        List<Object[]> terms = chart("guarantee_by_residual_term");
        // Each term row holds its amount at index 0 and its band label at index 1, in the order
        // overdue, within one year, one to three years, three to five years, over five years.
        assertEquals(Arrays.asList("逾期", "1年以内", "1年-3年", "3年-5年", "5年以上"),
                Arrays.asList(terms.get(0)[1], terms.get(1)[1], terms.get(2)[1], terms.get(3)[1], terms.get(4)[1]));
        // both contracts end one to three years after 2024-06-30
        assertEquals(0, compare("3100", terms.get(2)[0]));
        assertEquals(0, compare("0", terms.get(1)[0]));

        List<Object[]> split = chart("guarantee_contract_guaranteed");
        assertEquals(2, split.size());
        assertEquals(0, compare("300", split.get(0)[0]));
        // The 300 inside sits in column 0 of the first row, and the 2800 outside sits in column 1
        // of the second row.
        assertEquals(0, compare("2800", split.get(1)[1]));

        List<Object[]> shares = chart("guarantee_contract_amount");
        // Only child A holds contracts, so there is a single share row: 3100, which is all of the
        // total.
        assertEquals(1, shares.size());
        assertEquals(0, compare("3100", shares.get(0)[1]));
        assertEquals(0, compare("1", shares.get(0)[2]));
    }

    @Test
    void reportRollsTheSplitUpTheOrgTree() {
        Map<String, Row> byOrg = reportRows("guarantee_contract_guaranteed", "rowid");
        Row root = byOrg.get(String.valueOf(AnlsSeed.root));
        // At the root, list_actual carries the 300 inside and list_target the 2800 outside, both
        // rolled up from child A, whose own total is 3100.
        assertEquals(0, compare("300", root.get("list_actual")));
        assertEquals(0, compare("2800", root.get("list_target")));
        assertEquals(0, compare("3100", byOrg.get(String.valueOf(AnlsSeed.childA)).get("totalamount")));
    }

    @Test
    void reportBandsFromTheSelectedEndDate() {
        // The report's end date is a java.util.Date filter value, not text.
        Row root = reportRows("guarantee_by_residual_term", "rowid",
                "enddate", new java.util.Date(java.sql.Date.valueOf("2024-06-30").getTime())).get(String.valueOf(AnlsSeed.root));
        // both contracts have one to three years left on 2024-06-30
        assertEquals(0, compare("3100", root.get("amount7")));
        // Nothing falls in the band held by list_actual on that date.
        assertEquals(0, compare("0", root.get("list_actual")));
    }
}
