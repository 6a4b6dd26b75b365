/*
 * Checks that updating the general receipt writes one receipt per org, with rates, contributions
 * and links that follow the org tree. seedIndexModel builds an analysis system with org and period
 * dimensions, one period, an index model whose view table holds actual and target values, and a
 * config of the given type. It then runs updateGeneralReceipt over the three orgs, and receipts
 * reads the rows back for that period and type. Each test passes its own type, which also goes
 * into every seeded number, so the two tests never share a model or period.
 */
package kd.fi.psa.business.helper.anls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.anls.AnlsSeed;

/**
 * The general receipt of an index model for an org tree and a period.
 */
public class IndexMaterializationServiceHelperTest {
    /**
     * Seeds the org tree once before any test; every test reads its root, childA and childB ids
     * from AnlsSeed.
     */
    @BeforeAll
    static void orgTree() {
        AnlsSeed.orgTree();
    }

    /** Seeds an index model whose view holds actual and target per org; answers {system, model, period}. */
    public static long[] seedIndexModel(String type, long[][] actualTargetByOrg) {
        // The type is added to each number, so each test's system, period, model and indexes stay
        // distinct from the other test's.
        long system = AnlsSeed.save("psa_anasystemsetting", "number", "S" + type, "name", "S");
        AnlsSeed.save("psa_dimension", "number", "org", "name", "org", "system", system, "dimensionsource", "bos_org");
        AnlsSeed.save("psa_dimension", "number", "period", "name", "period", "system", system, "dimensionsource", "psa_analysisperiod");
        long period = AnlsSeed.save("psa_analysisperiod", "number", "FY2024.M" + type, "name", "p");
        long model = AnlsSeed.save("psa_indexmodel", "number", "IM" + type, "name", "im", "system", system, "tablenumberview", "psa_test_idxview");
        long actual = AnlsSeed.save("psa_fasindex", "number", "ACT" + type, "name", "actual");
        long target = AnlsSeed.save("psa_fasindex", "number", "TAR" + type, "name", "target");
        // The actual index serves as both actual and molecule, and the target index as both target
        // and denominator, so every rate is worked from these two values.
        AnlsSeed.save("psa_common_config", "indexmodel", model, "type", type, "actual", actual, "target", target, "molecule", actual, "denominator", target);
        for (long[] row : actualTargetByOrg) {
            // Each row is {org, actual, target}. It becomes two view rows in the same period with
            // value type "00": one for the actual index and one for the target index.
            AnlsSeed.save("psa_test_idxview", "org", row[0], "period", period, "index_pk", actual, "index_valuetype", "00", "index_value", BigDecimal.valueOf(row[1]));
            AnlsSeed.save("psa_test_idxview", "org", row[0], "period", period, "index_pk", target, "index_valuetype", "00", "index_value", BigDecimal.valueOf(row[2]));
        }
        // The orgs are passed child, root, child rather than in tree order, inside a resizable
        // copy instead of the fixed-size Arrays.asList list.
        IndexMaterializationServiceHelper.updateGeneralReceipt(system, model, period,
                new ArrayList<>(Arrays.asList(AnlsSeed.childB, AnlsSeed.root, AnlsSeed.childA)));
        return new long[]{system, model, period};
    }

    /**
     * Keyed by org id, so a second receipt for the same org and type would overwrite the first in
     * the map rather than show up in the count.
     */
    static Map<Long, DynamicObject> receipts(long period, String type) {
        Map<Long, DynamicObject> byOrg = new HashMap<>();
        for (DynamicObject dy : QueryServiceHelper.query("psa_general_receipt",
                "id,org,targetvalue,actualvalue,achievementrate,discrepancyrate,contribution,contributiondesc,pid,isgroupnode",
                new QFilter[]{new QFilter("period", "=", period), new QFilter("type", "=", type)})) {
            byOrg.put(dy.getLong("org"), dy);
        }
        return byOrg;
    }

    @Test
    void revenueReceiptsHoldRatesAndSiblingContributions() {
        long[] ids = seedIndexModel("operating_revenue", new long[][]{
                {AnlsSeed.root, 300, 250}, {AnlsSeed.childA, 200, 100}, {AnlsSeed.childB, 100, 150}});
        Map<Long, DynamicObject> byOrg = receipts(ids[2], "operating_revenue");
        assertEquals(3, byOrg.size());
        DynamicObject root = byOrg.get(AnlsSeed.root);
        DynamicObject a = byOrg.get(AnlsSeed.childA);
        DynamicObject b = byOrg.get(AnlsSeed.childB);
        // The root has no parent, so its pid is "0" and it is flagged as a group node; a child's
        // pid is the root receipt's id, not the root org id.
        assertEquals("0", root.getString("pid"));
        assertEquals("1", root.getString("isgroupnode"));
        assertEquals(root.getString("id"), a.getString("pid"));
        // childA: 200 actual over 100 target gives 2, and the expected discrepancy is 100 − 200 =
        // −100.
        assertEquals(0, new BigDecimal("2").compareTo(a.getBigDecimal("achievementrate")));
        assertEquals(0, new BigDecimal("-100").compareTo(a.getBigDecimal("discrepancyrate")));
        // (200-100) and (100-150) over the siblings' (300-250)
        assertEquals(0, new BigDecimal("2").compareTo(a.getBigDecimal("contribution")));
        assertEquals(0, new BigDecimal("-1").compareTo(b.getBigDecimal("contribution")));
        // Root: 300 over 250 gives 1.2.
        assertEquals(0, new BigDecimal("1.2").compareTo(root.getBigDecimal("achievementrate")));
    }

    @Test
    void debtRateIsOneMinusTheAchievement() {
        long[] ids = seedIndexModel("debt", new long[][]{
                {AnlsSeed.root, 60, 100}, {AnlsSeed.childA, 30, 40}, {AnlsSeed.childB, 30, 60}});
        Map<Long, DynamicObject> byOrg = receipts(ids[2], "debt");
        assertEquals(0, new BigDecimal("0.4").compareTo(byOrg.get(AnlsSeed.root).getBigDecimal("achievementrate")));
        assertEquals(0, new BigDecimal("0.5").compareTo(byOrg.get(AnlsSeed.childB).getBigDecimal("achievementrate")));
    }
}
