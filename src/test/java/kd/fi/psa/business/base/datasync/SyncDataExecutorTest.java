/*
 * Runs the data sync of analysis models end to end against the rows that SyncSeed creates. Each
 * test saves data-source configs, sync schemas, mapping relations and source rows. It then runs
 * SyncDataExecutor or a SyncDataRunnable and reads three things back: the model's summary table
 * for period p1, its detail table (the summary table name plus "_d"), and the psa_taskmanagement
 * records found by the run's request id. The schema, mapping and bcmSource helpers save their
 * objects before returning them, so the saved objects can be referenced by rows saved later.
 */
package kd.fi.psa.business.base.datasync;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.mservice.PATaskArrangeService;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;

/**
 * A data run of a model from the general-ledger balance, the inventory balance and the
 * consolidation API into its detail table, summed into its summary table, with its task records.
 */
class SyncDataExecutorTest {
    /**
     * One seed is shared by every test through SyncSeed.get(). Each test still creates its own
     * model, and so gets its own tables.
     */
    private final SyncSeed seed = SyncSeed.get();

    /**
     * Saves a psa_syncdataschema that binds the model to one data source. A dimension array is
     * read by position as {dimension, select type, source field, constant value, mapping
     * relation}, and a measure array as {measure, source}. The schema number is "S" plus the
     * source number, so "GL" gives "SGL".
     */
    private static DynamicObject schema(DynamicObject model, DynamicObject datasource, Object[][] dimensions, Object[][] measures) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("psa_syncdataschema");
        schema.set("number", "S" + datasource.getString("number"));
        schema.set("name", datasource.getString("number"));
        schema.set("analysismodel", model);
        schema.set("datasource", datasource);
        schema.set("enable", "1");
        for (Object[] d : dimensions) {
            DynamicObject row = schema.getDynamicObjectCollection("dimensionmapentry").addNew();
            row.set("dimension", d[0]);
            row.set("dimensionselecttype", d[1]);
            row.set("sourcefield", d[2]);
            row.set("constantvalue", d[3]);
            row.set("mappingrelationship", d[4]);
        }
        for (Object[] m : measures) {
            DynamicObject row = schema.getDynamicObjectCollection("measuremapentry").addNew();
            row.set("measure", m[0]);
            // A measure source starting with "{" is treated as a JSON condition and stored in
            // condition_tag with select type "2". Any other value, including null, goes to
            // sourcefield with type "1". For example "endlocal" gives type 1, and the qty filter
            // on accounts "10%" gives type 2.
            boolean condition = m[1] != null && ((String) m[1]).startsWith("{");
            row.set("selecttype", condition ? "2" : "1");
            row.set(condition ? "condition_tag" : "sourcefield", m[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return schema;
    }

    /**
     * Each row is {source dimension number, source value, target}, and the target is stored as
     * text through String.valueOf. The number and name come from the first row's source value, for
     * example "RE01" or "RFY2024", so rows must not be empty.
     */
    private static DynamicObject mapping(Object[][] rows) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("psa_mappingrelationship");
        mapping.set("number", "R" + rows[0][1]);
        mapping.set("name", "R" + rows[0][1]);
        for (Object[] r : rows) {
            DynamicObject row = mapping.getDynamicObjectCollection("entryentity").addNew();
            row.set("sourcedimnumber", r[0]);
            row.set("sourcevalue", r[1]);
            row.set("targetvalue", String.valueOf(r[2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return mapping;
    }

    /**
     * Saves one consolidation cube cell under model number "BCMM", the number that
     * bcmSource("BCM") gives its bcm_model. Year FY2024, period M01 and scenario Actual are fixed,
     * and only the entity, account and amount vary.
     */
    private static void bcmCell(String entity, String account, String amount) {
        save("bcm_olapdata", "modelnum", "BCMM", "money", new BigDecimal(amount), "members",
                "{\"Entity\":\"" + entity + "\",\"Year\":\"FY2024\",\"Period\":\"M01\",\"Scenario\":\"Actual\",\"Account\":\"" + account + "\"}");
    }

    /**
     * Creates a bcm_model numbered number + "M" with five dimensions. It then saves a BCM data
     * source whose paramsrc_tag names that model's id and whose single API filter limits Scenario
     * to the member Actual.
     */
    private static DynamicObject bcmSource(String number) {
        DynamicObject bcmModel = save("bcm_model", "number", number + "M", "name", number + "M");
        DynamicObject scenario = null;
        for (String dim : new String[]{"Entity", "Year", "Period", "Scenario", "Account"}) {
            DynamicObject d = save("bcm_dimension", "number", dim, "name", dim, "model", bcmModel, "enable", "1");
            // Keeps the Scenario dimension object, because the filter row below must reference it.
            scenario = "Scenario".equals(dim) ? d : scenario;
        }
        DynamicObject bcm = BusinessDataServiceHelper.newDynamicObject("psa_datasourceconfig");
        bcm.set("number", number);
        bcm.set("name", number);
        bcm.set("datasource_type", "BCM");
        bcm.set("synctype", true);
        bcm.set("paramsrc_tag", "{\"system\":" + bcmModel.getPkValue() + "}");
        DynamicObject filter = bcm.getDynamicObjectCollection("entryentityfilterapi").addNew();
        filter.set("bcmdimension", scenario);
        filter.set("textfilter_tag", "{\"members\":[{\"number\":\"Actual\",\"scope\":\"10\"}]}");
        SaveServiceHelper.save(new DynamicObject[]{bcm});
        return bcm;
    }

    /**
     * Both seeded orgs with the single period p1, a task registered for the run, and AUTO
     * execution.
     */
    private DataExtractingDTO dto(DynamicObject model) {
        DataExtractingDTO dto = new DataExtractingDTO(new HashSet<>(Arrays.asList(seed.org1, seed.org2)), TimeTypeEnum.PERIOD.getCode(),
                null, null, "bd_period", Collections.singleton(seed.p1), "org", "period");
        dto.setRegisterTask(true);
        dto.setTaskExecType(TaskExecTypeEnum.AUTO.getCode());
        return dto;
    }

    /** Summary rows of p1 by org and account: amount, qty. */
    private Map<String, BigDecimal[]> summary(DynamicObject model) {
        Map<String, BigDecimal[]> rows = new HashMap<>();
        // Filtering on fperiod = p1 keeps out rows of other periods. Each "org/account" key holds
        // one row, so a second row for the same pair would overwrite the first.
        for (Object[] row : Database.query("select forg, faccount, famount, fqty from " + SyncSeed.table(model) + " where fperiod = ?", seed.p1).rows) {
            rows.put(row[0] + "/" + row[1], new BigDecimal[]{(BigDecimal) row[2], (BigDecimal) row[3]});
        }
        return rows;
    }

    /**
     * Uses compareTo, so values of different scale such as 100 and 100.00 count as equal. A null
     * qty is read as zero, because a pair with no qty source stays empty.
     */
    private static void assertAmounts(String expectedAmount, String expectedQty, BigDecimal[] actual) {
        assertEquals(0, new BigDecimal(expectedAmount).compareTo(actual[0]), "amount " + actual[0]);
        assertEquals(0, new BigDecimal(expectedQty).compareTo(actual[1] == null ? BigDecimal.ZERO : actual[1]), "qty " + actual[1]);
    }

    /**
     * Expected sums, traced from the sources. org1/1001: amount is ledger 100 + inventory 25 =
     * 125, and qty is inventory 5 + ledger 100 under the 10* condition = 105. org1/6001: ledger 20
     * + consolidation E01 7 = 27. org2/1001: 50 + 12 = 62, and qty 3 + 50 = 53. org2/6001: E02 8.
     * Left out are the 999 row of p0, the inventory row M3 and the A002 cell of 99.
     */
    @Test
    void syncFillsDetailAndSummaryFromThreeSources() {
        DynamicObject model = seed.model(null, seed.amount, seed.qty);
        SyncSeed.entityObject("gl_balance");
        SyncSeed.entityObject("cal_balance");

        DynamicObject gl = save("psa_datasourceconfig", "number", "GL", "name", "GL", "datasource_type", "GLBALANCE", "entity_number", "gl_balance");
        // Ledger fields map straight to org, period and account. amount reads endlocal, and qty
        // reads endlocal only for accounts numbered like "10%".
        schema(model, gl, new Object[][]{{seed.orgDim, "1", "org", null, null}, {seed.periodDim, "1", "period", null, null},
                {seed.accountDim, "1", "account", null, null}}, new Object[][]{{seed.amount, "endlocal"},
                {seed.qty, "{\"measure\":\"endlocal\",\"filter\":[{\"field\":\"account.number\",\"compare\":\"like\",\"value\":[\"10%\"]}]}"}});
        save("gl_balance", "org", seed.org1, "period", seed.p1, "account", seed.acct1001, "endlocal", new BigDecimal("100"));
        save("gl_balance", "org", seed.org1, "period", seed.p1, "account", seed.acct6001, "endlocal", new BigDecimal("20"));
        save("gl_balance", "org", seed.org2, "period", seed.p1, "account", seed.acct1001, "endlocal", new BigDecimal("50"));
        save("gl_balance", "org", seed.org2, "period", seed.p0, "account", seed.acct1001, "endlocal", new BigDecimal("999"));

        DynamicObject inv = save("psa_datasourceconfig", "number", "INV", "name", "INV", "datasource_type", "INV_PERIODBALANCE", "entity_number", "cal_balance");
        // Account uses select type "3" with the constant 1001, so every inventory row lands on
        // account 1001. No period dimension is mapped for this source.
        schema(model, inv, new Object[][]{{seed.orgDim, "1", "org", null, null}, {seed.accountDim, "3", null, String.valueOf(seed.acct1001), null}},
                new Object[][]{{seed.amount, "actualcost_bal"}, {seed.qty, "qty"}});
        // Periods are written as yyyymm integers. The sums show that rows whose
        // period-to-endperiod range covers 202401 are counted: M1 (202401-202401) and M2
        // (202312-202412) are in, and M3 (202311-202312) is out.
        save("cal_balance", "org", seed.org1, "period", 202401, "endperiod", 202401, "material", "M1", "qty_bal", new BigDecimal("5"), "actualcost_bal", new BigDecimal("25"));
        save("cal_balance", "org", seed.org2, "period", 202312, "endperiod", 202412, "material", "M2", "qty_bal", new BigDecimal("3"), "actualcost_bal", new BigDecimal("12"));
        save("cal_balance", "org", seed.org2, "period", 202311, "endperiod", 202312, "material", "M3", "qty_bal", new BigDecimal("9"), "actualcost_bal", new BigDecimal("90"));

        DynamicObject bcm = bcmSource("BCM");
        // Marks the amount measure with systemsource "2" and maps it to Account member A001.
        // Because of this mapping, only A001 cells feed amount and the A002 cell is ignored.
        DynamicObject bcmAmount = BusinessDataServiceHelper.loadSingle(seed.amount.getPkValue(), "psa_measure");
        bcmAmount.set("systemsource", "2");
        SaveServiceHelper.save(new DynamicObject[]{bcmAmount});
        DynamicObject measureMapping = BusinessDataServiceHelper.newDynamicObject("psa_cmmeasuremapping");
        measureMapping.set("measure", bcmAmount);
        DynamicObject member = measureMapping.getDynamicObjectCollection("entryentity").addNew();
        member.set("cmdimnumber", "Account");
        member.set("membernumber", "A001");
        SaveServiceHelper.save(new DynamicObject[]{measureMapping});
        // Entity members E01 and E02 map to org1 and org2, and both FY2024 and M01 map to period
        // p1.
        DynamicObject orgs = mapping(new Object[][]{{"Entity", "E01", seed.org1}, {"Entity", "E02", seed.org2}});
        DynamicObject periods = mapping(new Object[][]{{"Year", "FY2024", seed.p1}, {"Period", "M01", seed.p1}});
        // Org and period use select type "2", so their values go through the mapping relations
        // above. Account is the constant 6001, and the measure has no source field.
        schema(model, bcm, new Object[][]{{seed.orgDim, "2", "Entity", null, orgs}, {seed.periodDim, "2", "Period", null, periods},
                {seed.accountDim, "3", null, String.valueOf(seed.acct6001), null}}, new Object[][]{{bcmAmount, null}});
        bcmCell("E01", "A001", "7");
        bcmCell("E02", "A001", "8");
        bcmCell("E01", "A002", "99");

        SyncDataExecutor executor = new SyncDataExecutor(model.getPkValue(), dto(model));
        ErrorCode result = executor.sync(false);

        assertEquals("success", result.getCode(), result.getMessage());
        Map<String, BigDecimal[]> sums = summary(model);
        // Exactly four org/account pairs, which shows that nothing of p0 or of account A002
        // arrived.
        assertEquals(4, sums.size(), sums.keySet().toString());
        // qty: the inventory's, plus the ledger's balance of accounts 10* (a condition measure).
        assertAmounts("125", "105", sums.get(seed.org1 + "/" + seed.acct1001));
        assertAmounts("27", "0", sums.get(seed.org1 + "/" + seed.acct6001));
        assertAmounts("62", "53", sums.get(seed.org2 + "/" + seed.acct1001));
        assertAmounts("8", "0", sums.get(seed.org2 + "/" + seed.acct6001));
        // Seven detail rows are linked to a summary row: three ledger rows of p1, two inventory
        // rows and two consolidation cells.
        assertEquals(7, Database.query("select fid from " + SyncSeed.table(model) + "_d where fsummaryid > 0").rows.size());

        DynamicObject[] bills = BusinessDataServiceHelper.load("psa_taskmanagement", "id,org,execstatus,entryentity.subtaskstatus,entryentity.taskname,entryentity.subtaskcomment",
                new QFilter[]{new QFilter("requestid", "=", Long.valueOf(executor.getRequestId()))});
        // One record has no org (org_id 0) and covers the whole run. Each of the two orgs has its
        // own record, and only those records are expected to carry four subtasks.
        assertEquals(3, bills.length, "the run's task and one per org");
        for (DynamicObject bill : bills) {
            assertEquals(TaskStatusEnum.SUCCEED.getCode(), bill.getString("execstatus"));
            if (bill.getLong("org_id") != 0L) {
                assertEquals(4, bill.getDynamicObjectCollection("entryentity").size());
                bill.getDynamicObjectCollection("entryentity").forEach(sub -> assertEquals(SubTaskStatusEnum.SUCCEED.getCode(), sub.getString("subtaskstatus"), sub.getString("taskname") + " " + sub.getString("subtaskcomment")));
            }
        }

        // A second run is refused until the user confirms it (its task record ends failed), then
        // replaces the orgs' rows instead of adding to them.
        SyncDataExecutor refused = new SyncDataExecutor(model.getPkValue(), dto(model));
        // Without force, a run over data that already exists returns TO_CONFIRM_YesNo instead of
        // syncing.
        assertEquals("TO_CONFIRM_YesNo", refused.sync(false).getCode());
        // The refused run's total record, the one with no org, is the one that ends FAILED.
        assertEquals(TaskStatusEnum.FAILED.getCode(), BusinessDataServiceHelper.loadSingle("psa_taskmanagement", "execstatus",
                new QFilter[]{new QFilter("requestid", "=", Long.valueOf(refused.getRequestId())), QFilter.isNull("org")}).getString("execstatus"));
        DataExtractingDTO confirmed = dto(model);
        confirmed.setForce(true);
        assertEquals("success", new SyncDataExecutor(model.getPkValue(), confirmed).sync(false).getCode());
        sums = summary(model);
        assertEquals(4, sums.size());
        // The same 125/105 as after the first run, not 250/210, which shows the rows were replaced
        // rather than added to.
        assertAmounts("125", "105", sums.get(seed.org1 + "/" + seed.acct1001));

        // This model has no sync schema saved, and valid() answers it with fail_01.
        DynamicObject bare = seed.model(null, seed.amount);
        assertEquals("fail_01", new SyncDataExecutor(bare.getPkValue(), dto(bare)).valid().getCode());
    }

    /**
     * Org and period use select type "1" here, so they are read as source fields with no mapping
     * relation. sync() still returns success, and the failure appears only in the total task
     * record and in the notice sent to the arranged node.
     */
    @Test
    void aSourceThatCannotBeReadFailsTheRunWithItsMessage() {
        DynamicObject model = seed.model(null, seed.amount);
        schema(model, bcmSource("BCMX"), new Object[][]{{seed.orgDim, "1", "Entity", null, null}, {seed.periodDim, "1", "Period", null, null}},
                new Object[][]{{seed.amount, null}});
        DataExtractingDTO dto = new DataExtractingDTO(Collections.singleton(seed.org1), TimeTypeEnum.PERIOD.getCode(),
                null, null, "bd_period", Collections.singleton(seed.p1), "org", "period");
        // Node log id 4711 ties the run to an arranged node. It reappears in the taskFail call
        // checked below.
        dto.setNodeLogId(4711L);

        SyncDataExecutor executor = new SyncDataExecutor(model.getPkValue(), dto);
        assertEquals("success", executor.sync(false).getCode());

        DynamicObject total = BusinessDataServiceHelper.loadSingle("psa_taskmanagement", "execstatus,loginfo",
                new QFilter[]{new QFilter("requestid", "=", Long.valueOf(executor.getRequestId()))});
        assertEquals(TaskStatusEnum.FAILED.getCode(), total.getString("execstatus"));
        // The log must name the required org dimension as lacking a mapping relation.
        assertTrue(total.getString("loginfo").contains("必要维度“组织”没有配置映射关系"), total.getString("loginfo"));
        // The arranged node hears that the run failed.
        assertTrue(PATaskArrangeService.received().contains(Arrays.asList("taskFail", 4711L, Long.valueOf(executor.getRequestId()), "", true)),
                PATaskArrangeService.received().toString());
    }

    /**
     * Runs one SyncDataRunnable directly with a schema and an extraction DTO, without
     * SyncDataExecutor. The existing 999 summary row of orgB is expected to be gone afterwards,
     * because that org/period set is cleared before summing.
     */
    @Test
    void aWorkerGivenOnlyTheExtractionSetsClearsAndSumsThoseSets() throws InterruptedException {
        DynamicObject model = seed.model(null, seed.amount, seed.qty);
        SyncSeed.entityObject("gl_balance");
        // Fresh orgs, so rows from other tests cannot fall into this run's org/period sets.
        long orgA = (Long) save("bos_org", "number", "OW1", "name", "OW1").getPkValue();
        long orgB = (Long) save("bos_org", "number", "OW2", "name", "OW2").getPkValue();
        DynamicObject gl = save("psa_datasourceconfig", "number", "GLW", "name", "GLW", "datasource_type", "GLBALANCE", "entity_number", "gl_balance");
        DynamicObject schema = schema(model, gl, new Object[][]{{seed.orgDim, "1", "org", null, null}, {seed.periodDim, "1", "period", null, null},
                {seed.accountDim, "1", "account", null, null}}, new Object[][]{{seed.amount, "endlocal"}});
        save("gl_balance", "org", orgA, "period", seed.p1, "account", seed.acct1001, "endlocal", new BigDecimal("100"));
        save("gl_balance", "org", orgB, "period", seed.p1, "account", seed.acct1001, "endlocal", new BigDecimal("50"));
        // A summary row, id 9901, for orgB on account 6001, with no ledger source behind it.
        SyncSeed.summary(model, 9901L, orgB, seed.p1, seed.acct6001, "999");

        DataExtractingDTO dto = new DataExtractingDTO(new HashSet<>(Arrays.asList(orgA, orgB)), TimeTypeEnum.PERIOD.getCode(),
                null, null, "bd_period", Collections.singleton(seed.p1), "org", "period");
        SyncDataRunnable runnable = new SyncDataRunnable(BusinessDynamicObjectFactory.createDataSyncModel(model.getPkValue()), 1L);
        runnable.setDataExtractingDTO(dto);
        runnable.setSchemaDynamics(new DynamicObject[]{schema});
        // The count of one is released by the first sumFinished call, and the wait at most ten
        // seconds.
        CountDownLatch done = new CountDownLatch(1);
        runnable.setCallBack(new SyncDataCallBack() {
            @Override
            public void sumFinished(Long org, Long period) {
                done.countDown();
            }
        });
        runnable.run();
        assertTrue(done.await(10, TimeUnit.SECONDS));

        Map<String, BigDecimal[]> sums = summary(model);
        // Only the two 1001 pairs remain. The 999 row on 6001 was removed by the clear.
        assertEquals(2, sums.size(), sums.keySet().toString());
        assertAmounts("100", "0", sums.get(orgA + "/" + seed.acct1001));
        assertAmounts("50", "0", sums.get(orgB + "/" + seed.acct1001));
    }
}
