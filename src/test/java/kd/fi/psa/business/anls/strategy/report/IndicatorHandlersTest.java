/*
 * Checks target against actual per org for the revenue and ROE index models. Seeding builds the
 * org tree and both models, and keeps the period ids. query() follows the report grid's steps. It
 * runs beforeQuery and then query, copies each dataset row into a DynamicObject whose type gets
 * one property per column, and then calls processRowData on the filled collection. The tests read
 * the rows per org, check the revenue chart, and confirm that a type with no handler gives none.
 */
package kd.fi.psa.business.anls.strategy.report;

import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.compare;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.helper.anls.IndexMaterializationServiceHelperTest;

/**
 * Target against actual per org from the general receipts of an index model.
 */
class IndicatorHandlersTest {
    /**
     * Period ids come from index 2 of each seeding result.
     */
    static long revenuePeriod;
    static long roePeriod;

    @BeforeAll
    static void seed() {
        AnlsSeed.orgTree();
        // Each triple is org, actual, target, as the checks below show: child A has 200 against
        // 100.
        revenuePeriod = IndexMaterializationServiceHelperTest.seedIndexModel("operating_revenue", new long[][]{
                {AnlsSeed.root, 300, 250}, {AnlsSeed.childA, 200, 100}, {AnlsSeed.childB, 100, 150}})[2];
        roePeriod = IndexMaterializationServiceHelperTest.seedIndexModel("roe", new long[][]{
                {AnlsSeed.root, 12, 10}, {AnlsSeed.childA, 15, 10}, {AnlsSeed.childB, 9, 10}})[2];
    }

    /** The report's rows as the grid holds them: one record per row with the report's columns. */
    static DynamicObjectCollection query(String type, long period, Map<String, Object> values) {
        IDataStrategy handler = DataHandlerStrategy.getStrategy(type);
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(AnlsSeed.root, "bos_org");
        // The root org goes both into the query filter and into the model values, so the handler
        // finds it in either place.
        param.getFilter().addFilterItem("org", org);
        values.put("org", org);
        values.put("period", BusinessDataServiceHelper.loadSingle(period, "psa_analysisperiod"));
        values.put("type", type);
        // The lambda answers model lookups from the values map.
        IDataModel model = values::get;
        handler.beforeQuery(param, model);
        DynamicObjectType rowType = new DynamicObjectType("grid");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        try (DataSet ds = handler.query(param, null)) {
            // Columns are registered as Object properties from the dataset's metadata before any
            // row is copied, so every value fits.
            for (String column : ds.getRowMeta().getFieldNames()) {
                rowType.registerSimpleProperty(column, Object.class);
            }
            for (Row row : ds) {
                DynamicObject grid = new DynamicObject(rowType);
                for (String column : ds.getRowMeta().getFieldNames()) {
                    grid.set(column, row.get(column));
                }
                rows.add(grid);
            }
        }
        // Runs on the whole collection once all rows are in, as the grid calls it.
        handler.processRowData("grid", rows, param, model);
        return rows;
    }

    @Test
    void revenuePerOrgAndTheChart() {
        Map<String, Object> values = new HashMap<>();
        // A unit of 10 divides the amounts: 200 becomes 20 and 100 becomes 10.
        values.put("amountunit", "10");
        Map<Long, DynamicObject> byOrg = new HashMap<>();
        for (DynamicObject row : query("operating_revenue", revenuePeriod, values)) {
            byOrg.put(row.getLong("list_org"), row);
        }
        DynamicObject a = byOrg.get(AnlsSeed.childA);
        assertEquals(0, compare("20", a.get("list_actual")));
        assertEquals(0, compare("10", a.get("list_target")));
        // Achievement is 20 / 10 = 2, the same as 200 / 100 before scaling.
        assertEquals(0, compare("2", a.get("list_achievement")));
        assertEquals(0, compare("2", a.get("list_contribution")));
        assertEquals("营业收入", a.get("list_fasindex"));
        // The root's pid is "0", which marks the top of the tree.
        assertEquals("0", byOrg.get(AnlsSeed.root).getString("pid"));

        Map<String, Object> params = new HashMap<>();
        params.put("bos_org", String.valueOf(AnlsSeed.root));
        params.put("psa_analysisperiod", String.valueOf(revenuePeriod));
        // The chart takes text ids and no amount unit, so OrgA's 200 stays unscaled.
        List<Object[]> chart = DataHandlerStrategy.getStrategy("operating_revenue").buildData(new ArrayList<>(), params);
        // the selected org is left out; by contribution, highest last
        assertEquals(2, chart.size());
        assertEquals("OrgA", chart.get(1)[0]);
        assertEquals(0, compare("200", chart.get(1)[1]));
        // Each chart row has five columns.
        assertEquals(5, chart.get(1).length);
    }

    @Test
    void ratePerOrgKeepsItsPercentColumns() {
        Map<Long, DynamicObject> byOrg = new HashMap<>();
        // No amount unit is set for the rate model.
        for (DynamicObject row : query("roe", roePeriod, new HashMap<>())) {
            byOrg.put(row.getLong("list_org"), row);
        }
        assertEquals(0, compare("15", byOrg.get(AnlsSeed.childA).get("list_actualpercent")));
        // 9 / 10 = 0.9 for child B.
        assertEquals(0, compare("0.9", byOrg.get(AnlsSeed.childB).get("list_achievement")));
        assertEquals("净资产收益率", byOrg.get(AnlsSeed.childB).get("list_fasindex"));
    }

    @Test
    void aTypeWithoutAHandlerGivesNone() {
        // "ar" maps to no handler, while "roe" maps to a FinanceHandler.
        assertNull(DataHandlerStrategy.getStrategy("ar"));
        assertTrue(DataHandlerStrategy.getStrategy("roe") instanceof FinanceHandler);
    }
}
