/*
 * Seeds org1 above org2, a model run by AccRecPayAfterAnalysisDataImpl and three rows written
 * straight into its table. It then runs the model by dates for org1 and polls the table until
 * summary_org is filled on every row.
 */
package kd.fi.psa.business.base.datasync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.Database;
import kd.fi.psa.business.anls.strategy.report.AccRecPayAfterAnalysisDataImpl;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.TimeTypeEnum;

/**
 * After a run by dates of a receivables model, each row's summary_org holds the
 * current_period total of its org and the org's subordinates with rows of the same business type.
 */
class AccRecPayAfterAnalysisDataTest {

    @Test
    void runFillsSummaryOrg() throws InterruptedException {
        SyncSeed seed = SyncSeed.get();
        // In view 1, org1 is the root (parent 0) and org2 its child, so org2's rows count toward
        // org1's totals.
        IndexSeed.save("bos_org_structure", "view", 1L, "org", seed.org1, "parent", 0L);
        IndexSeed.save("bos_org_structure", "view", 1L, "org", seed.org2, "parent", seed.org1);
        DynamicObject bizdate = IndexSeed.dimension("bizdate", "6", null);
        DynamicObject transtype = IndexSeed.dimension("bisitranstype", "4", null);
        DynamicObject current = IndexSeed.save("psa_measure", "number", "current_period", "name", "current_period", "measuretype", "1");
        DynamicObject summaryOrg = IndexSeed.save("psa_measure", "number", "summary_org", "name", "summary_org", "measuretype", "1");
        DynamicObject model = SyncSeed.model(AccRecPayAfterAnalysisDataImpl.class.getName(),
                new DynamicObject[]{seed.orgDim, bizdate, transtype}, current, summaryOrg);
        String table = SyncSeed.table(model);
        // Each entry is id, org, business type, current_period. Traced: 931 gets 100 + 30 = 130
        // from org2's AR row; 932 has no subordinates and keeps 30; 933 is AP, so org2's AR row is
        // not added and it keeps 5.
        Object[][] rows = {{931L, seed.org1, "AR", "100"}, {932L, seed.org2, "AR", "30"}, {933L, seed.org1, "AP", "5"}};
        for (Object[] row : rows) {
            // Rows go in directly with fcollectstatus 1, dated 2023-12-31, before the run's
            // January 2024 range.
            DB.update(DBRoute.of("fi"), "insert into " + table + " (fid, forg, fbizdate, fbisitranstype, fcurrent_period, fcollectstatus) values (?, ?, ?, ?, ?, 1)",
                    new Object[]{row[0], row[1], SyncSeed.date(2023, 12, 31), row[2], new BigDecimal((String) row[3])});
        }
        DynamicObject inv = IndexSeed.save("psa_datasourceconfig", "number", "INVR6", "name", "INVR6", "datasource_type", "INV_PERIODBALANCE");
        IndexSeed.save("psa_syncdataschema", "number", "SR6", "name", "SR6", "analysismodel", model, "datasource", inv, "enable", "1");

        DataExtractingDTO dto = new DataExtractingDTO(new HashSet<>(Arrays.asList(seed.org1)), TimeTypeEnum.DATE.getCode(),
                SyncSeed.date(2024, 1, 1), SyncSeed.date(2024, 1, 31), null, null, "org", "bizdate");
        assertEquals("success", new SyncDataExecutor(model.getPkValue(), dto).sync(false).getCode());

        // The hook runs after the run has given back its worker's permit, so it may end later.
        Map<Long, BigDecimal> summary = new HashMap<>();
        // At most 100 polls, 50 ms apart, which is about five seconds. Each pass rereads every row
        // and stops once row 933 has a value.
        for (int wait = 0; wait < 100 && summary.get(933L) == null; wait++) {
            Thread.sleep(50);
            for (Object[] row : Database.query("select fid, fsummary_org from " + table).rows) {
                summary.put(((Number) row[0]).longValue(), (BigDecimal) row[1]);
            }
        }
        // compareTo ignores scale, so 130 and 130.00 both pass.
        assertEquals(0, new BigDecimal("130").compareTo(summary.get(931L)));
        assertEquals(0, new BigDecimal("30").compareTo(summary.get(932L)));
        assertEquals(0, new BigDecimal("5").compareTo(summary.get(933L)));
    }
}
