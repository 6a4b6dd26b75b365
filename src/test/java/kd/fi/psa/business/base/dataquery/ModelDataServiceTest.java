/*
 * Queries the summary rows of a model for one index into a cached data set and reads them back.
 * The model has an org dimension sourced from bos_org, an account dimension and the measures
 * amount and qty. Its summary and detail entities are registered with the shared registerTable,
 * and four summary rows are saved. querySummaryData combines the index's condition "amount > 0"
 * with a filter on accounts A and B and the requested measure. It returns columns, a total and a
 * cache id for the rows, and it reports an unknown dimension in the result rather than throwing.
 */
package kd.fi.psa.business.base.dataquery;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.dataquery.dto.DataColumn;
import kd.fi.psa.business.base.dataquery.dto.DataQueryParam;
import kd.fi.psa.business.base.dataquery.dto.DataQueryResult;
import kd.fi.psa.business.base.dataquery.service.ModelDataService;

/**
 * A model's summary rows for an index, queried into a cached data set.
 */
class ModelDataServiceTest {

    @Test
    void queriesSummaryRowsTheIndexConditionKeeps() {
        // An entity object row for bos_org, which the org dimension below names as its source.
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entity.set("id", "bos_org");
        entity.set("number", "bos_org");
        SaveServiceHelper.save(new DynamicObject[]{entity});
        DynamicObject sys = save("psa_anasystemsetting", "number", "Q5S", "name", "Q5");
        DynamicObject org = save("psa_dimension", "number", "q5org", "name", "Org", "system", sys.getPkValue(),
                "dimensiontype", "1", "dimensionsource", "bos_org");
        DynamicObject period = save("psa_dimension", "number", "q5acct", "name", "Account", "system", sys.getPkValue(), "dimensiontype", "4");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", "Q5MD");
        model.set("analysis_system", sys.getPkValue());
        // Table number "dynq5" matches the entities psa_dynq5 and psa_dynq5_d registered below.
        model.set("tablenumber", "dynq5");
        DynamicObject orgRow = model.getDynamicObjectCollection("dimension_entry").addNew();
        orgRow.set("dimension", org.getPkValue());
        orgRow.set("necessity_dim", "0");
        DynamicObject periodRow = model.getDynamicObjectCollection("dimension_entry").addNew();
        periodRow.set("dimension", period.getPkValue());
        periodRow.set("necessity_dim", "1");
        for (String measure : new String[]{"amount", "qty"}) {
            DynamicObject dy = save("psa_measure", "number", measure, "name", measure.toUpperCase(), "system", sys.getPkValue(), "measuretype", "1");
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure", dy.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        // registerTable adds the amount column itself, so only qty is passed.
        ModelDataTracerTest.registerTable("psa_dynq5", "q5org", "q5acct", "qty");
        ModelDataTracerTest.registerTable("psa_dynq5_d", "q5org", "q5acct", "qty");
        long o1 = (Long) save("bos_org", "number", "Q5o1", "name", "North").getPkValue();
        long o2 = (Long) save("bos_org", "number", "Q5o2", "name", "South").getPkValue();
        // Account filter A,B drops o2/C (9), and the condition amount > 0 drops o1/B (-4), leaving
        // o1/A 10 and o2/A 7: two rows.
        save("psa_dynq5", "q5org", o1, "q5acct", "A", "amount", new BigDecimal("10"), "qty", new BigDecimal("1"));
        save("psa_dynq5", "q5org", o1, "q5acct", "B", "amount", new BigDecimal("-4"), "qty", new BigDecimal("2"));
        save("psa_dynq5", "q5org", o2, "q5acct", "A", "amount", new BigDecimal("7"), "qty", new BigDecimal("3"));
        save("psa_dynq5", "q5org", o2, "q5acct", "C", "amount", new BigDecimal("9"), "qty", new BigDecimal("4"));
        DynamicObject index = save("psa_fasindex", "number", "Q5I", "name", "Q5I", "system", sys.getPkValue(), "category", "1",
                "model", model.getPkValue(), "dimensioncondition_tag", "{\"expression\": \"amount > 0\"}");

        DataQueryParam param = new DataQueryParam();
        param.setModelId((Long) model.getPkValue());
        param.setFasIndexId((Long) index.getPkValue());
        param.setDimFilters(Collections.singletonMap("q5acct", new Object[]{"A", "B"}));
        // Only amount is asked for, so qty gets no column.
        param.setMeasureNumbers("amount");
        DataQueryResult result = new ModelDataService().querySummaryData(param);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(2, result.getTotal());
        // The org column is read through its name, "q5org.name", and column titles come from
        // dimension and measure names.
        assertEquals("q5org.name,q5acct,amount", result.getColumns().stream().map(DataColumn::getNumber).collect(Collectors.joining(",")));
        assertEquals("Org,Account,AMOUNT", result.getColumns().stream().map(DataColumn::getName).collect(Collectors.joining(",")));
        List<String> rows = new ArrayList<>();
        try (DataSet dataSet = Algo.getCacheDataSet(result.getDataCacheId()).toDataSet(Algo.create("test"), false)) {
            for (Row row : dataSet) {
                // stripTrailingZeros makes the amounts read the same at any scale.
                rows.add(row.getString(0) + "/" + row.getString(1) + "/" + row.getBigDecimal(2).stripTrailingZeros().toPlainString());
            }
        }
        // Rows are sorted so the check does not depend on query order.
        Collections.sort(rows);
        assertEquals("[North/A/10, South/A/7]", rows.toString());

        // The same parameter with a filter on an unknown dimension makes the result fail with a
        // message naming it.
        param.setDimFilters(Collections.singletonMap("q5dept", new Object[]{"x"}));
        DataQueryResult unknown = new ModelDataService().querySummaryData(param);
        assertFalse(unknown.isSuccess());
        assertEquals("维度编号“q5dept”不存在。", unknown.getMessage());
    }
}
