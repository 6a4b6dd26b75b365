/*
 * Builds analysis models on org, period and account plus extra dimensions and maps a data source
 * onto each through a saved sync schema. It then runs the sync for org1 in period p1 and reads
 * back the detail table (the model table plus _d) and the summary table. The run helper only
 * requires sync to accept the request; the outcome, a success or a failure message, comes from the
 * task record found by request id. Values pass through longs, so numeric columns compare as Long
 * against seed ids and literals.
 */
package kd.fi.psa.business.base.datasync;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.exception.ErrorCode;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;

/**
 * The entity and OLAP sources of a data run: it brings a temporary table's rows (direct
 * mapping, constant, condition measure, flex dimension, date to period), a voucher's entries and an
 * EPM cube's cells into the detail table and sums them; a cube member with no counterpart fails the
 * run with its name.
 */
class EntityAndOlapSyncTest {
    /**
     * The shared seed holds the orgs, periods, accounts, the org, period and account dimensions,
     * and the amount and qty measures.
     */
    private final SyncSeed seed = SyncSeed.get();

    /** A model on org, period, account and the extra dimension, with amount and qty; its tables created. */
    private DynamicObject model(DynamicObject... extra) {
        List<DynamicObject> dims = new ArrayList<>(Arrays.asList(seed.orgDim, seed.periodDim, seed.accountDim));
        dims.addAll(Arrays.asList(extra));
        // Called once per case, so each case runs against a model of its own.
        return SyncSeed.model(null, dims.toArray(new DynamicObject[0]), seed.amount, seed.qty);
    }

    /**
     * A dimension entry is {dimension, select type, value, optional mapping}: type "3" stores the
     * value as a constant, and any other type as a source field. A measure entry is {measure,
     * select type, value}: type "2" stores the value as condition JSON, and any other type as a
     * source field. The schema is saved and loaded back, so the run sees stored entries.
     */
    private static DynamicObject schema(DynamicObject model, DynamicObject source, Object[][] dims, Object[][] measures) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("psa_syncdataschema");
        schema.set("number", "SC" + model.getString("number"));
        schema.set("name", "SC" + model.getString("number"));
        schema.set("analysismodel", model);
        schema.set("datasource", source);
        schema.set("enable", "1");
        for (Object[] dim : dims) {
            DynamicObject row = schema.getDynamicObjectCollection("dimensionmapentry").addNew();
            row.set("dimension", dim[0]);
            row.set("dimensionselecttype", dim[1]);
            row.set("3".equals(dim[1]) ? "constantvalue" : "sourcefield", dim[2]);
            row.set("mappingrelationship", dim.length > 3 ? dim[3] : null);
        }
        for (Object[] measure : measures) {
            DynamicObject row = schema.getDynamicObjectCollection("measuremapentry").addNew();
            row.set("measure", measure[0]);
            row.set("selecttype", measure[1]);
            row.set("2".equals(measure[1]) ? "condition_tag" : "sourcefield", measure[2]);
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "psa_syncdataschema");
    }

    /** A data run of the model for org1 in period p1; the message of its task record. */
    private String run(DynamicObject model) {
        DataExtractingDTO dto = new DataExtractingDTO(Collections.singleton(seed.org1), TimeTypeEnum.PERIOD.getCode(),
                null, null, "bd_period", Collections.singleton(seed.p1), "org", "period");
        SyncDataExecutor executor = new SyncDataExecutor(model.getPkValue(), dto);
        // A run that fails still returns "success" here; its failure shows only in the task
        // record.
        assertEquals("success", executor.sync(false).getCode());
        // execstatus and loginfo are joined by a space, so callers test the status as a prefix and
        // the message with contains.
        DynamicObject task = BusinessDataServiceHelper.loadSingle("psa_taskmanagement", "execstatus,loginfo",
                new QFilter[]{new QFilter("requestid", "=", Long.valueOf(executor.getRequestId()))});
        return task.getString("execstatus") + " " + task.getString("loginfo");
    }

    private static List<List<Object>> summary(DynamicObject model, String columns) {
        List<List<Object>> rows = new ArrayList<>();
        // Ordering by famount fixes the row order for list comparison.
        for (Object[] row : Database.query("select " + columns + " from " + SyncSeed.table(model) + " order by famount", new Object[0]).rows) {
            rows.add(longs(row));
        }
        return rows;
    }

    private static List<Object> longs(Object[] row) {
        List<Object> values = new ArrayList<>();
        for (Object value : row) {
            // Numbers are narrowed to long so that decimal or integer columns equal Long ids and
            // literals; strings and nulls pass through unchanged.
            values.add(value instanceof Number ? (Object) ((Number) value).longValue() : value);
        }
        return values;
    }

    private static List<List<Object>> detail(DynamicObject model, String columns) {
        List<List<Object>> rows = new ArrayList<>();
        for (Object[] row : Database.query("select " + columns + " from " + SyncSeed.table(model) + "_d order by famount", new Object[0]).rows) {
            rows.add(longs(row));
        }
        return rows;
    }

    /**
     * Of the four temp rows, only org1's two January rows reach p1's detail; the 2024-02-01 row
     * and org2's row do not appear.
     */
    @Test
    void temporaryTableRowsReachTheDetail() {
        DynamicObject remark = IndexSeed.dimension("remark10", "4", null);
        DynamicObject customer = IndexSeed.dimension("cust10", "1", "bd_customer");
        DynamicObject grade = IndexSeed.dimension("grade10", "4", null);
        DynamicObject model = model(remark, customer, grade);
        // The grade mapping turns kind S into GS and P into GP through the grade entry with select
        // type "2".
        DynamicObject grades = BusinessDataServiceHelper.newDynamicObject("psa_mappingrelationship");
        grades.set("number", "G10");
        grades.set("name", "G10");
        for (String kind : new String[]{"S", "P"}) {
            DynamicObject row = grades.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcevalue", kind);
            row.set("targetvalue", "G" + kind);
        }
        SaveServiceHelper.save(new DynamicObject[]{grades});
        SyncSeed.entityObject("psa_test_temp");
        // Flex property f0001, with text value R1 under group 501, lets the source field
        // assgrp_f0001 give these rows the remark R1.
        save("bos_flex_property", "flexid", 1L, "number", "f0001", "flexfield", "f0001", "valuetype", "3");
        save("bd_flexauxprop_txt", "hg", 501L, "auxproptype", "f0001", "auxpropval", "R1");
        // asstacttype bd_customer makes asstact 777 the customer; the next row's bd_supplier type
        // leaves its customer null.
        save("psa_test_temp", "org", seed.org1, "bizdate", SyncSeed.date(2024, 1, 15), "kind", "S", "amount", 10, "assgrp", 501L,
                "asstacttype", "bd_customer", "asstact", 777L);
        save("psa_test_temp", "org", seed.org1, "bizdate", SyncSeed.date(2024, 1, 31), "kind", "P", "amount", 4, "assgrp", 501L,
                "asstacttype", "bd_supplier", "asstact", 888L);
        save("psa_test_temp", "org", seed.org1, "bizdate", SyncSeed.date(2024, 2, 1), "kind", "S", "amount", 99, "assgrp", 501L);
        save("psa_test_temp", "org", seed.org2, "bizdate", SyncSeed.date(2024, 1, 15), "kind", "S", "amount", 98, "assgrp", 501L);
        DynamicObject source = save("psa_datasourceconfig", "number", "TMP10", "name", "TMP10", "datasource_type", "TEMPPORARY",
                "entity_number", "psa_test_temp");
        // The qty condition sums amount only where kind is "S", so the P row gets qty 0 and the S
        // row gets qty 10.
        schema(model, source,
                new Object[][]{{seed.orgDim, "1", "org"}, {seed.periodDim, "1", "bizdate"}, {seed.accountDim, "3", "" + seed.acct6001},
                        {remark, "1", "assgrp_f0001"}, {customer, "1", "asstact"}, {grade, "2", "kind", grades}},
                new Object[][]{{seed.amount, "1", "amount"},
                        {seed.qty, "2", "{\"measure\": \"amount\", \"filter\": [{\"field\": \"kind\", \"compare\": \"=\", \"value\": [\"S\"]}]}"}});

        assertTrue(run(model).startsWith(TaskStatusEnum.SUCCEED.getCode()));
        List<List<Object>> rows = detail(model, "forg, fperiod, faccount, fremark10, fcust10, fgrade10, famount, fqty");
        // the customer only where the item-class field holds a customer; the grade through the mapping
        assertEquals(Arrays.asList(
                Arrays.asList(seed.org1, seed.p1, seed.acct6001, "R1", null, "GP", 4L, 0L),
                Arrays.asList(seed.org1, seed.p1, seed.acct6001, "R1", 777L, "GS", 10L, 10L)), rows);
        assertEquals(Arrays.asList(Arrays.asList(seed.org1, "R1", null, 4L, 0L), Arrays.asList(seed.org1, "R1", 777L, 10L, 10L)),
                summary(model, "forg, fremark10, fcust10, famount, fqty"));

        // a text field mapped to a measure fails the run with the schema's name
        DynamicObject textModel = model();
        // Maps amount to the text field kind, which cannot become a number.
        schema(textModel, source, new Object[][]{{seed.orgDim, "1", "org"}, {seed.periodDim, "1", "bizdate"}, {seed.accountDim, "3", "" + seed.acct6001}},
                new Object[][]{{seed.amount, "1", "kind"}});
        String failed = run(textModel);
        String name = "SC" + textModel.getString("number");
        // The expected message holds the schema's number and name side by side; both are SC plus
        // the model number here.
        assertTrue(failed.startsWith(TaskStatusEnum.FAILED.getCode()) && failed.contains("“" + name + name + "”的度量映射中，存在无法转换为数值的文本类型字段。"), failed);
    }

    @Test
    void voucherEntriesReachTheDetailWithTheBillMeasureOnce() {
        DynamicObject remark = IndexSeed.dimension("remark12", "4", null);
        DynamicObject model = model(remark);
        SyncSeed.entityObject("psa_test_voucher");
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("psa_test_voucher");
        voucher.set("org", seed.org1);
        voucher.set("period", seed.p1);
        // The header total 15 feeds qty. The two detail rows must add up to 15, so the full header
        // value is not repeated on both entry rows.
        voucher.set("total", 15);
        for (Object[] line : new Object[][]{{seed.acct1001, 10}, {seed.acct6001, 5}}) {
            DynamicObject row = voucher.getDynamicObjectCollection("entryentity").addNew();
            row.set("account", line[0]);
            row.set("amount", line[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{voucher});
        // A second voucher, in p2 with no entries, lies outside the run's period and adds no
        // detail row.
        save("psa_test_voucher", "org", seed.org1, "period", seed.p2, "total", 99);
        DynamicObject source = save("psa_datasourceconfig", "number", "VOU12", "name", "VOU12", "datasource_type", "VOUCHER",
                "entity_number", "psa_test_voucher");
        // The account comes from the entry field entryentity.account, and the remark is the
        // constant V.
        schema(model, source,
                new Object[][]{{seed.orgDim, "1", "org"}, {seed.periodDim, "1", "period"}, {seed.accountDim, "1", "entryentity.account"},
                        {remark, "3", "V"}},
                new Object[][]{{seed.amount, "1", "entryentity.amount"}, {seed.qty, "1", "total"}});

        assertTrue(run(model).startsWith(TaskStatusEnum.SUCCEED.getCode()));
        List<List<Object>> rows = detail(model, "forg, fperiod, faccount, fremark12, famount, fqty");
        assertEquals(2, rows.size());
        // In famount order, the 6001 entry (5) comes before the 1001 entry (10).
        assertEquals(Arrays.asList(seed.org1, seed.p1, seed.acct6001, "V", 5L), rows.get(0).subList(0, 5));
        assertEquals(Arrays.asList(seed.org1, seed.p1, seed.acct1001, "V", 10L), rows.get(1).subList(0, 5));
        assertEquals(15L, (Long) rows.get(0).get(5) + (Long) rows.get(1).get(5));
    }

    /**
     * Model dimensions map to the EPM dimensions Entity, Period and Acct, and amount and qty map
     * to the Item members REV and VOL. Source fields stay null, and the remark is the constant
     * EPM.
     */
    @Test
    void epmCubeCellsReachTheDetailAndAnUnknownMemberIsRefused() {
        DynamicObject remark = IndexSeed.dimension("remark11", "4", null);
        DynamicObject model = model(remark);
        DynamicObject epmModel = save("epm_model", "number", "EPM11", "name", "EPM11");
        Map<String, DynamicObject> epmDims = new HashMap<>();
        for (String dim : new String[]{"Entity", "Period", "Acct", "Item"}) {
            epmDims.put(dim, save("epm_dimension", "number", dim, "name", dim, "model", epmModel));
        }
        Object[][] dimMappings = {{seed.orgDim, "Entity"}, {seed.periodDim, "Period"}, {seed.accountDim, "Acct"}};
        for (Object[] mapping : dimMappings) {
            save("psa_epmdimmapping", "dimension", mapping[0], "epmmodel", epmModel, "epmdimension", epmDims.get(mapping[1]));
        }
        Object[][] measureMappings = {{seed.amount, "REV"}, {seed.qty, "VOL"}};
        for (Object[] mapping : measureMappings) {
            DynamicObject member = save("epm_member", "number", mapping[1], "name", mapping[1], "dimension", epmDims.get("Item"));
            DynamicObject measureMapping = BusinessDataServiceHelper.newDynamicObject("psa_epmmeasuremapping");
            measureMapping.set("measure", mapping[0]);
            measureMapping.set("epmmodel", epmModel);
            DynamicObject row = measureMapping.getDynamicObjectCollection("entryentity").addNew();
            row.set("epmdimension", epmDims.get("Item"));
            row.set("membermodel", "epm_member");
            row.set("memberid", member.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{measureMapping});
        }
        DynamicObject source = save("psa_datasourceconfig", "number", "EPM11", "name", "EPM11", "datasource_type", "EPM",
                "paramsrc_tag", "{\"system\":" + epmModel.getPkValue() + "}");
        schema(model, source,
                new Object[][]{{seed.orgDim, "1", null}, {seed.periodDim, "1", null}, {seed.accountDim, "1", null}, {remark, "3", "EPM"}},
                new Object[][]{{seed.amount, "1", null}, {seed.qty, "1", null}});
        // The two O1/2024-1/6001 REV saves share one member combination, and the summary shows 30
        // for that account, not 60. The O2 cell and the 2024-2 cell do not appear in the detail.
        OlapConnection cube = new OlapConnection("EPM11");
        cell(cube, "O1", "2024-1", "1001", "REV", 100);
        cell(cube, "O1", "2024-1", "1001", "VOL", 5);
        cell(cube, "O1", "2024-1", "6001", "REV", 30);
        cell(cube, "O1", "2024-1", "6001", "REV", 30);
        cell(cube, "O2", "2024-1", "1001", "REV", 7);
        cell(cube, "O1", "2024-2", "1001", "REV", 50);

        assertTrue(run(model).startsWith(TaskStatusEnum.SUCCEED.getCode()));
        // Each cube cell becomes its own detail row with the other measure null, so 1001's REV and
        // VOL arrive as two rows. The rows are compared as a set, since famount order is not fixed
        // for the null row.
        assertEquals(new HashSet<>(Arrays.asList(
                Arrays.asList(seed.org1, seed.p1, seed.acct1001, "EPM", 100L, null),
                Arrays.asList(seed.org1, seed.p1, seed.acct1001, "EPM", null, 5L),
                Arrays.asList(seed.org1, seed.p1, seed.acct6001, "EPM", 30L, null))),
                new HashSet<>(detail(model, "forg, fperiod, faccount, fremark11, famount, fqty")));

        // The summary folds 1001's two rows into 100 and 5. coalesce turns 6001's null qty into 0,
        // and famount order puts 30 first.
        assertEquals(Arrays.asList(Arrays.asList(seed.org1, seed.acct6001, 30L, 0L), Arrays.asList(seed.org1, seed.acct1001, 100L, 5L)),
                summary(model, "forg, faccount, famount, coalesce(fqty, 0)"));

        // Acct member 9999 has no account counterpart, so the next run fails with Acct:9999 in its
        // message.
        cell(cube, "O1", "2024-1", "9999", "REV", 1);
        String refused = run(model);
        assertTrue(refused.startsWith(TaskStatusEnum.FAILED.getCode()) && refused.contains("Acct:9999"), refused);

        // a cube schema must map the model's org and period
        DynamicObject other = model(remark);
        // This schema maps only org. valid(), called without a sync, rejects it with fail_07 and
        // names the schema number.
        schema(other, source, new Object[][]{{seed.orgDim, "1", null}}, new Object[][]{{seed.amount, "1", null}});
        ErrorCode invalid = new SyncDataExecutor(other.getPkValue(), new DataExtractingDTO(Collections.singleton(seed.org1),
                TimeTypeEnum.PERIOD.getCode(), null, null, "bd_period", Collections.singleton(seed.p1), "org", "period")).valid();
        assertEquals("fail_07", invalid.getCode());
        assertTrue(invalid.getMessage().contains("SC" + other.getString("number")), invalid.getMessage());
    }

    /**
     * Writes amount into FMONEY at the cell addressed by the four EPM dimension members.
     */
    private static void cell(OlapConnection cube, String entity, String period, String acct, String item, int amount) {
        Map<String, String> members = new HashMap<>();
        members.put("Entity", entity);
        members.put("Period", period);
        members.put("Acct", acct);
        members.put("Item", item);
        cube.save(members, "FMONEY", amount);
    }
}
