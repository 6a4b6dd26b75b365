/*
 * Traces an analysis model's summary rows to their detail rows and back. seedModel creates a model
 * with org and account dimensions and the measure amount. registerTable, also used by
 * ModelDataServiceTest, puts its summary entity psa_dyn<p> and detail entity psa_dyn<p>_d into the
 * metadata cache. Summary and detail rows are saved, and the tracer built from the model pairs
 * them on equal dimension values. It also builds a detail filter for several summaries, and two
 * summaries with the same combination make a lookup fail.
 */
package kd.fi.psa.business.base.dataquery;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * A summary row of an analysis model traced to its detail rows and back.
 */
class ModelDataTracerTest {

    /** The summary or detail table of a model: an org dimension (base data), an account dimension (text), the amount, other measures and the collect status. */
    static void registerTable(String entity, String org, String acct, String... measures) {
        // Entity and table alias "t_" plus the entity name, with a Long primary key stored as fid.
        MainEntityType type = new MainEntityType(entity);
        type.setAlias("t_" + entity);
        DynamicProperty id = new DynamicProperty("id", Long.class);
        id.setAlias("fid");
        id.setPrimaryKey(true);
        type.addProperty(id);
        // Org points to bos_org base data, account is text, amount is always decimal, extra
        // measures are decimal too, and collectstatus is a long.
        type.addProperty(EntityMetadataCache.createProperty(type, org, "basedata", "bos_org"));
        type.addProperty(EntityMetadataCache.createProperty(type, acct, "text", null));
        type.addProperty(EntityMetadataCache.createProperty(type, "amount", "decimal", null));
        for (String measure : measures) {
            type.addProperty(EntityMetadataCache.createProperty(type, measure, "decimal", null));
        }
        type.addProperty(EntityMetadataCache.createProperty(type, "collectstatus", "long", null));
        EntityMetadataCache.register(type);
    }

    /** A model of a new system with the dimensions org and acct and the measure amount, its tables created; returns the model. */
    static DynamicObject seedModel(String p) {
        DynamicObject sys = save("psa_anasystemsetting", "number", p + "S", "name", p);
        DynamicObject org = save("psa_dimension", "number", p + "org", "name", "Org", "system", sys.getPkValue(), "dimensiontype", "1");
        DynamicObject acct = save("psa_dimension", "number", p + "acct", "name", "Account", "system", sys.getPkValue(), "dimensiontype", "4");
        DynamicObject amount = save("psa_measure", "number", "amount", "name", "Amount", "system", sys.getPkValue(), "measuretype", "1");
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", p + "MD");
        model.set("analysis_system", sys.getPkValue());
        // For prefix "T4" this gives dynt4 and psa_dynt4, the entities registered below and filled
        // by the test.
        model.set("tablenumber", "dyn" + p.toLowerCase());
        model.set("tablenumberview", "psa_dyn" + p.toLowerCase());
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", org.getPkValue());
        model.getDynamicObjectCollection("dimension_entry").addNew().set("dimension", acct.getPkValue());
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", amount.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{model});
        registerTable("psa_dyn" + p.toLowerCase(), p + "org", p + "acct");
        registerTable("psa_dyn" + p.toLowerCase() + "_d", p + "org", p + "acct");
        return BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_analysismodel");
    }

    static long row(String entity, String p, Object org, String acct, String amount, long collectStatus) {
        // Column names carry the prefix, as registerTable made them; the new row's pk is returned.
        return (Long) save(entity, p + "org", org, p + "acct", acct, "amount", new BigDecimal(amount), "collectstatus", collectStatus).getPkValue();
    }

    @Test
    void tracesSummaryRowsToDetailRowsAndBack() {
        DynamicObject model = seedModel("T4");
        long o1 = (Long) save("bos_org", "number", "T4o1", "name", "Org 1").getPkValue();
        long o2 = (Long) save("bos_org", "number", "T4o2", "name", "Org 2").getPkValue();
        // Summary rows have collectstatus 1 and detail rows 0; s2 and d3 leave org null.
        long s1 = row("psa_dynt4", "T4", o1, "A", "30", 1);
        long s2 = row("psa_dynt4", "T4", null, "B", "5", 1);
        long d1 = row("psa_dynt4_d", "T4", o1, "A", "10", 0);
        long d2 = row("psa_dynt4_d", "T4", o1, "A", "20", 0);
        long d3 = row("psa_dynt4_d", "T4", null, "B", "5", 0);
        long d4 = row("psa_dynt4_d", "T4", o2, "A", "7", 0);
        long d5 = row("psa_dynt4_d", "T4", o1, "C", "1", 0);

        ModelDataTracer tracer = ModelDataTracer.create((Long) model.getPkValue());
        // Each detail row maps to the summary row with equal dimensions: d2 (o1/A) to s1, and d3
        // (null org, B) to s2, so a null org matches a null org. d5 (o1/C) has no summary and
        // gives null.
        assertEquals(s1, tracer.querySummaryByDetailId(d2).getPkValue());
        assertEquals(s2, tracer.querySummaryByDetailId(d3).getPkValue());
        assertNull(tracer.querySummaryByDetailId(d5));
        // s1 (o1/A) covers d1 and d2 but not d4, which is o2/A.
        assertEquals(new HashSet<>(Arrays.asList(d1, d2)),
                new HashSet<>(Arrays.asList(tracer.queryDetailIdsBySummaryData(tracer.querySummaryData(s1, null)))));
        assertArrayEquals(new Object[]{d3}, tracer.queryDetailIdsBySummaryData(tracer.querySummaryData(s2, null)));
        // A filter over s1 and s2 selects d1, d2 and d3 from the detail entity; -1 sets no row
        // limit.
        assertEquals(new HashSet<>(Arrays.asList(d1, d2, d3)), new HashSet<>(QueryServiceHelper.queryPrimaryKeys("psa_dynt4_d",
                tracer.buildSummaryDimQFilter(Arrays.asList(s1, s2)), null, -1)));

        // Two summary rows now share o2/A, so tracing d4 finds both and fails.
        row("psa_dynt4", "T4", o2, "A", "7", 1);
        row("psa_dynt4", "T4", o2, "A", "7", 1);
        KDBizException ex = assertThrows(KDBizException.class, () -> tracer.querySummaryByDetailId(d4));
        assertEquals("found more than one summary data of the same combination of dimensions", ex.getMessage());
    }
}
