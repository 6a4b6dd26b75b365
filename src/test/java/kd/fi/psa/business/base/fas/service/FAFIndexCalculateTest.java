/*
 * All tests share one seed built on first use: two orgs, every month of 2096, January and February
 * 2097, a first quarter of 2097 with a fixed id, a model "f6" with five rows, the sum index f6A,
 * the max index f6B and the composite f6C = f6A + f6B*2. Requests carry the dimension filters by
 * dimension id and a comparison type. ICalculateService.commitMix or commit puts the result into a
 * cache, and values reads it back by "org/period". A bos_appparameter record switches the factory
 * to the AlgoX service, and AgentIndexAttributionService compares an index with a budget index.
 */
package kd.fi.psa.business.base.fas.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFCompositeIndex;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.dto.AgentIndexParamGroup;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexParam;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.business.base.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 * An index tree for a request, index values into a cached result (on the Algo and on the AlgoX
 * engine) and attribution against a budget index, on a model with rows for two orgs and two
 * periods.
 */
class FAFIndexCalculateTest {

    /**
     * seed stays null until the first seed() call, and the other fields are filled by that call.
     */
    private static Map<String, Object> seed;
    private static long o1, o2, jan96, jan97, feb97, q1, a, b, c;

    /**
     * synchronized plus the null check make the seeding run once; records that later tests add use
     * their own numbers so they don't collide.
     */
    private static synchronized void seed() {
        if (seed != null) {
            return;
        }
        o1 = (Long) IndexSeed.save("bos_org", "number", "f6o1", "name", "Org 1").getPkValue();
        o2 = (Long) IndexSeed.save("bos_org", "number", "f6o2", "name", "Org 2").getPkValue();
        // All twelve months of 2096 are saved and only January is kept; its row supplies last
        // year's value for the year-on-year check.
        for (int month = 1; month <= 12; month++) {
            long id = IndexSeed.month(2096, month);
            if (month == 1) {
                jan96 = id;
            }
        }
        jan97 = IndexSeed.month(2097, 1);
        feb97 = IndexSeed.month(2097, 2);
        // The quarter gets the fixed id 209701, small enough for rollUp to pass it as an int.
        q1 = (Long) IndexSeed.save("psa_analysisperiod", "id", 209701L, "number", "FY2097.Q01", "year", 2097, "yquarter", 20971,
                "ymonth", 0, "level", 3, "isadjust", false).getPkValue();
        // Rows are {org, period, amount, item, budget}: o1 in Jan 2097 has 10 (north, budget 8)
        // and 5 (south, budget 9), o2 has 7, o1 has 20 in Feb 2097 and 12 in Jan 2096.
        seed = IndexSeed.model("f6", new Object[][]{{o1, jan97, 10, "north", 8}, {o1, jan97, 5, "south", 9}, {o2, jan97, 7}, {o1, feb97, 20}, {o1, jan96, 12}});
        a = IndexSeed.index(seed, "f6A", "sum");
        b = IndexSeed.index(seed, "f6B", "max");
        // For o1 in Jan 2097, f6A is 10 + 5 = 15 and f6B is max(10, 5) = 10, so f6C is 15 + 10 * 2
        // = 35.
        c = IndexSeed.composite(seed, "f6C", "f6A+f6B*2", a, b);
    }

    private static Map<String, Object> request(String comparisonType, Object[] periods) {
        // Both orgs are always requested; the period values vary per call.
        Map<Long, Object[]> params = new HashMap<>();
        params.put((Long) seed.get("org"), new Object[]{o1, o2});
        params.put((Long) seed.get("period"), periods);
        Map<String, Object> mixParams = new HashMap<>();
        mixParams.put("params", params);
        mixParams.put("comparisonType", comparisonType);
        return mixParams;
    }

    /** The cached result's value column by "org/period" key. */
    private static Map<String, String> values(Map<String, Object> commit, String field) {
        Map<String, String> values = new HashMap<>();
        // The cached result is found by the "cacheId" the commit returned; the org and period
        // columns are named after the dimension numbers.
        try (DataSet dataSet = Algo.getCacheDataSet((String) commit.get("cacheId")).toDataSet(Algo.create("f6"), true)) {
            for (Row row : dataSet) {
                BigDecimal value = row.getBigDecimal(field);
                // Trailing zeros are stripped so that a value such as 15.00 compares as "15"; a
                // null value stays null.
                values.put(row.getLong("orgf6") + "/" + row.getLong("periodf6"), value == null ? null : value.stripTrailingZeros().toPlainString());
            }
        }
        return values;
    }

    @Test
    void treeForARequest() {
        seed();
        FAFIndex root = FAFIndexDynamicObject.create(c).calculateMix(request("00", new Object[]{jan97}), "00");
        assertTrue(root instanceof FAFCompositeIndex);
        // The elementary indexes are keyed by number, in formula order.
        assertEquals(Arrays.asList("f6A", "f6B"), Arrays.asList(root.getElementaryIndexMap().keySet().toArray()));
        assertEquals(Arrays.asList("orgf6", "periodf6"), Arrays.asList(root.grouper()));
        // One filter for org and one for period come from the request.
        assertEquals(2, root.getElementaryIndexMap().get("f6A").getParamsQFilters().size());
        assertEquals("orgf6", root.getOrgNumber());

        long disabled = IndexSeed.index(seed, "f5D", "sum", "enable", "0");
        assertThrows(KDBizException.class, () -> FAFIndexDynamicObject.create(disabled).checkEnable());

        // x and y are first saved as a chain, then x is rewritten to use y, which makes the cycle
        // x → y → x that create refuses.
        long x = IndexSeed.composite(seed, "f5X", "f6A", a);
        long y = IndexSeed.composite(seed, "f5Y", "f5X", x);
        DynamicObject xRecord = BusinessDataServiceHelper.loadSingle(x, "psa_fasindex");
        xRecord.set("indexformula", "f5Y");
        xRecord.getDynamicObjectCollection("indexformulaargs").get(0).set("fbasedataid", y);
        SaveServiceHelper.save(new DynamicObject[]{xRecord});
        assertThrows(KDBizException.class, () -> FAFIndexDynamicObject.create(x));

        // two arguments that both use f6C are no cycle
        long p = IndexSeed.composite(seed, "f5P", "f6C*2", c);
        long z = IndexSeed.composite(seed, "f5Z", "f6C+f5P", c, p);
        assertEquals("f5Z", FAFIndexDynamicObject.create(z).calculateMix(request("00", new Object[]{jan97}), "00").getNumber());
    }

    @Test
    void valuesPerOrgAndPeriodOnAlgo() {
        seed();
        ICalculateService service = FAFIndexServiceFactory.getCalculateService();
        Map<String, String> sums = values(service.commitMix(a, null, request("00", new Object[]{jan97, feb97})), "_f6A");
        // o1 in Jan 2097 sums 10 + 5 = 15, o2 has 7 and o1 has 20 in February; Jan 2096 is not
        // requested, so there are only three keys.
        assertEquals("15", sums.get(o1 + "/" + jan97));
        assertEquals("7", sums.get(o2 + "/" + jan97));
        assertEquals("20", sums.get(o1 + "/" + feb97));
        assertEquals(3, sums.size());

        Map<String, String> composite = values(service.commitMix(c, null, request("00", new Object[]{jan97, feb97})), "_f6C");
        // o2: 7 + 7 * 2 = 21; o1 in February: 20 + 20 * 2 = 60.
        assertEquals("35", composite.get(o1 + "/" + jan97));
        assertEquals("21", composite.get(o2 + "/" + jan97));
        assertEquals("60", composite.get(o1 + "/" + feb97));

        // an index of the same number in another system is not the offset's
        IndexSeed.save("psa_fasindex", "number", "f6A", "name", "f6A", "system",
                IndexSeed.save("psa_anasystemsetting", "number", "f6S2", "name", "f6S2").getPkValue());
        // For February, o1 gives 20 − 15 = 5; o2 has no February row, and its -7 is 0 − 7.
        long change = IndexSeed.composite(seed, "f6Chg", "f6A-offset(f6A,-1)", a);
        Map<String, String> changes = values(service.commitMix(change, null, request("00", new Object[]{feb97})), "_f6Chg");
        assertEquals("5", changes.get(o1 + "/" + feb97));
        assertEquals("-7", changes.get(o2 + "/" + feb97));

        // "00,01" adds a second comparison: o1's rate is (15 − 12) / 12 = 0.25, and o2 has no row
        // in Jan 2096, so its rate is null.
        Map<String, Object> yoy = service.commitMix(a, null, request("00,01", new Object[]{jan97}));
        Map<String, String> rates = values(yoy, "_c01");
        assertEquals("0.25", rates.get(o1 + "/" + jan97));
        assertNull(rates.get(o2 + "/" + jan97));
        assertEquals("12", values(yoy, "_sply_f6A").get(o1 + "/" + jan97));

        Map<String, String> quarter = values(service.commit(FAFIndexBusinessHelper.buildFasIndex(rollUp(a)), 20), "_f6A");
        // The quarter sums its months: o1 has 15 + 20 = 35, and o2 only 7 from January.
        assertEquals("35", quarter.get(o1 + "/" + q1));
        assertEquals("7", quarter.get(o2 + "/" + q1));
    }

    /**
     * A roll-up request as buildFasIndex builds it: the quarter's value from its months'; the
     * request carries the period's id as an Integer.
     */
    private static ReportQueryParam rollUp(long index) {
        // A bare type with just a "number" property is enough to carry the scene number
        // "quarterly_analysis".
        DynamicObjectType sceneType = new DynamicObjectType("scene");
        sceneType.registerSimpleProperty("number", String.class);
        DynamicObject scene = new DynamicObject(sceneType);
        scene.set("number", "quarterly_analysis");
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().putAll(request("00", new Object[]{q1}));
        queryParam.getCustomParam().put("pkValue", index);
        queryParam.getCustomParam().put("indexRollUp", "true");
        queryParam.getCustomParam().put("indexAnalysisScene", scene);
        queryParam.getCustomParam().put("analysisPeriodField", "periodf6");
        queryParam.getCustomParam().put("analysisPeriodValue", (int) q1);
        return queryParam;
    }

    @Test
    void valuesOnAlgoX() {
        seed();
        // The value is the JSON string "true"; the record is deleted in finally, so the switch
        // ends with the test.
        DynamicObject useAlgoX = IndexSeed.save("bos_appparameter", "app", "psa", "key", "usealgox", "value", "\"true\"");
        try {
            ICalculateService service = FAFIndexServiceFactory.getCalculateService();
            assertTrue(service instanceof FAFIndexAlgoxCalculateServiceImpl);
            Map<String, String> composite = values(service.commitMix(c, null, request("00", new Object[]{jan97, feb97})), "_f6C");
            assertEquals("35", composite.get(o1 + "/" + jan97));
            assertEquals("21", composite.get(o2 + "/" + jan97));
            // Three keys again: o2 has no February row.
            assertEquals(3, composite.size());

            // the roll-up of an index whose formula reads two measures sums both (for o1, which has a budget)
            long both = IndexSeed.index(seed, "f6AB", "sum", "aggregateformula_tag", "{\"expression\":\"amountf6+budgetf6\"}");
            ReportQueryParam rollUp = rollUp(both);
            ((Map<Long, Object[]>) rollUp.getCustomParam().get("params")).put((Long) seed.get("org"), new Object[]{o1});
            Map<String, String> quarter = values(service.commit(FAFIndexBusinessHelper.buildFasIndex(rollUp), 20), "_f6AB");
            // o1's quarter: (10 + 8) + (5 + 9) in January plus 20 in February, which has no
            // budget, gives 52.
            assertEquals("52", quarter.get(o1 + "/" + q1));
        } finally {
            DeleteServiceHelper.delete("bos_appparameter", new QFilter("id", "=", useAlgoX.getPkValue()).toArray());
        }
    }

    @Test
    void attributionAgainstBudget() {
        seed();
        // A sum index over the budget measure in place of amount.
        long budget = IndexSeed.index(seed, "f7Bud", "sum", "aggmeasure", seed.get("budget"));
        DynamicObject agent = BusinessDataServiceHelper.newDynamicObject("psa_agentindex");
        agent.set("number", "f7agent");
        for (String dim : new String[]{"org", "period", "item"}) {
            agent.getDynamicObjectCollection("dimentry").addNew().set("dimension", seed.get(dim));
        }
        SaveServiceHelper.save(new DynamicObject[]{agent});
        AgentIndexParamGroup group = new AgentIndexParamGroup();
        group.setAgentIndexId((Long) agent.getPkValue());
        group.setFasIndexId(a);
        group.setOrgIds(Arrays.asList(o1));
        group.setPeriodIds(Arrays.asList(jan97));
        AnalysisAgentIndexParam param = new AnalysisAgentIndexParam();
        param.setAttributionType("budget");
        param.setParamGroups(Arrays.asList(group));
        // Attribution of type "budget" with no budget index id set is refused.
        assertThrows(KDBizException.class, () -> new AgentIndexAttributionService().analysisFasIndex(param));

        group.setBudgetIndexId(budget);
        Map<String, Object> result = new AgentIndexAttributionService().analysisFasIndex(param).getResults().get(0);
        assertEquals("0", result.get("resultCode"));
        // The current value is f6A for o1 in Jan 2097 (15), and the base is its budgets 8 + 9 =
        // 17.
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal((String) result.get("currentIndexValue"))));
        assertEquals(0, new BigDecimal("17").compareTo(new BigDecimal((String) result.get("baseIndexValue"))));
        List<Map<String, Object>> dims = FAFUtils.cast(result.get("dimResults"));
        // The item dimension is the first dimension in the results, and its values come out as
        // north, then south.
        assertEquals("itemf6", dims.get(0).get("dimNumber"));
        List<Map<String, Object>> values = FAFUtils.cast(result.get("dimValueResults"));
        assertEquals(Arrays.asList("north", "south"), Arrays.asList(values.get(0).get("dimValue"), values.get(1).get("dimValue")));
        assertEquals("north", values.get(0).get("dimValueName"));
    }
}
