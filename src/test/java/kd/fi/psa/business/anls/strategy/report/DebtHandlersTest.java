/*
 * Runs the debt_analysis handlers in two ways: as report queries through reportRows, and as charts
 * through buildData with chartParams. The models are seeded once for the whole class. An amount
 * unit of 1 leaves amounts unscaled, so the root's 1000 of loans splits plainly into 400 and 600.
 * The scale test also seeds a period and a total-liabilities value of 4000, which the scale chart
 * divides by.
 */
package kd.fi.psa.business.anls.strategy.report;

import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.compare;
import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.reportRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.anls.ModelSeed;

/**
 * Financing of the debt_analysis model; a loan from an org inside the selected tree is left out.
 */
class DebtHandlersTest {
    @BeforeAll
    static void seed() {
        ModelSeed.models();
    }

    static Map<String, Object> chartParams() {
        Map<String, Object> params = new HashMap<>();
        // The chart handlers take the org id as text.
        params.put("bos_org", String.valueOf(AnlsSeed.root));
        params.put("amountunit", "1");
        return params;
    }

    @Test
    void loanTreeAndStructure() {
        // Report rows are keyed by the text of list_org.
        Map<String, Row> byOrg = reportRows("debt_loan", "list_org");
        Row root = byOrg.get(String.valueOf(AnlsSeed.root));
        // amount6 and amount62 hold the two loan categories and amount6_total adds them: 400 + 600
        // = 1000. Child A's 400 is part of the root's total.
        assertEquals(0, compare("400", root.get("amount6")));
        assertEquals(0, compare("600", root.get("amount62")));
        assertEquals(0, compare("1000", root.get("amount6_total")));
        assertEquals(0, compare("400", byOrg.get(String.valueOf(AnlsSeed.childA)).get("amount6_total")));

        Map<Object, Object> structure = new HashMap<>();
        // Each row is a pair of category name and amount; the map makes the check independent of
        // row order.
        for (Object[] row : DataHandlerStrategy.getStrategy("debt_loan").buildData(new ArrayList<>(), chartParams())) {
            structure.put(row[0], row[1]);
        }
        assertEquals(2, structure.size());
        assertEquals(0, compare("400", structure.get("银行借款")));
        assertEquals(0, compare("600", structure.get("债券")));
    }

    @Test
    void scaleRankingAndMaturities() {
        // Seeds the period, the total-liabilities index and the root's value of 4000 for that
        // period, which the scale chart reads for its share column.
        long period = AnlsSeed.save("psa_analysisperiod", "number", "FY2024.M06", "name", "2024-06");
        long index = AnlsSeed.save("psa_fasindex", "number", "PRE_FI_Totliability", "name", "负债总额");
        AnlsSeed.save("psa_dyipre_debt_model", "org", AnlsSeed.root, "analysisperiod", period, "index_pk", index,
                "index_valuetype", "00", "index_value", new BigDecimal("4000"));
        Map<String, Object> params = chartParams();
        params.put("psa_analysisperiod", String.valueOf(period));
        Object[] scale = DataHandlerStrategy.getStrategy("debt_loan_scale").buildData(new ArrayList<>(), params).get(0);
        // 1000 in all at (400 x 5 + 600 x 3) / 1000 percent, a quarter of the liabilities
        assertEquals(0, compare("1000", scale[0]));
        assertEquals(0, compare("0.038", scale[1]));
        // 1000 / 4000 = 0.25.
        assertEquals(0, compare("0.25", scale[2]));

        // The first row has 600, which is 0.6 of 1000, and the second row has 0.4, so the larger
        // amount comes first.
        List<Object[]> ranking = DataHandlerStrategy.getStrategy("debt_sub_company_ranking").buildData(new ArrayList<>(), chartParams());
        assertEquals(0, compare("600", ranking.get(0)[1]));
        assertEquals(0, compare("0.6", ranking.get(0)[2]));
        assertEquals(0, compare("0.4", ranking.get(1)[2]));

        // Six maturity buckets: 400 falls in bucket 1, 600 in bucket 4, and bucket 0 holds 0.
        List<Object[]> maturities = DataHandlerStrategy.getStrategy("debt_financing_overdue").buildData(new ArrayList<>(), chartParams());
        assertEquals(6, maturities.size());
        assertEquals(0, compare("400", maturities.get(1)[1]));
        assertEquals(0, compare("600", maturities.get(4)[1]));
        assertEquals(0, compare("0", maturities.get(0)[1]));

        // For an org with no data, the scale chart gives null rather than an empty list.
        Map<String, Object> nobody = new HashMap<>();
        nobody.put("bos_org", "999999");
        assertNull(DataHandlerStrategy.getStrategy("debt_loan_scale").buildData(new ArrayList<>(), nobody));
    }
}
