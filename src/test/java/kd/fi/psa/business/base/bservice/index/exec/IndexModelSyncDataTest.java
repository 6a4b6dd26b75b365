/*
 * Fills an index model's dynamic table with index values per org and period by running the sync on
 * two engines, and checks the lock between saving and syncing a model. Org, period, model and
 * index rows are seeded first. The index model is then saved with org and period dimensions and
 * the index, its table is created, and a schema filtering both dimensions is enabled. A save-model
 * lock is shown to block a sync lock on the same model. The sync runs on the default engine, then
 * again with the app parameter usealgox set. Both runs must leave the same per org and period
 * sums.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;
import kd.fi.psa.business.base.bservice.lock.IndexModelDLock;
import kd.fi.psa.business.base.bservice.lock.IndexModelLockType;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.bservice.lock.LockException;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;

/**
 * An index model's table, filled with index values per org and period by the sync (on the Algo
 * and on the AlgoX engine), and one lock per index model.
 */
class IndexModelSyncDataTest {

    @Test
    void syncFillsTheIndexTableAndLocksTheModel() throws Exception {
        long o1 = (Long) IndexSeed.save("bos_org", "number", "f10o1", "name", "Org 1").getPkValue();
        long o2 = (Long) IndexSeed.save("bos_org", "number", "f10o2", "name", "Org 2").getPkValue();
        long jan = IndexSeed.month(2098, 1), feb = IndexSeed.month(2098, 2);
        // Each triple is org, period, value; sum gives o1/jan 10+5=15, o1/feb 20, o2/jan 7, o2/feb
        // 1, so four cells.
        Map<String, Object> seed = IndexSeed.model("f10", new Object[][]{{o1, jan, 10}, {o1, jan, 5}, {o2, jan, 7}, {o1, feb, 20}, {o2, feb, 1}});
        long index = IndexSeed.index(seed, "f10A", "sum");

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("psa_indexmodel");
        record.set("number", "IM10");
        record.set("system", seed.get("system"));
        DynamicObject orgRow = record.getDynamicObjectCollection("dimensionentry").addNew();
        orgRow.set("dimension", seed.get("org"));
        orgRow.set("necessitydim", "0");
        DynamicObject periodRow = record.getDynamicObjectCollection("dimensionentry").addNew();
        periodRow.set("dimension", seed.get("period"));
        periodRow.set("necessitydim", "1");
        record.getDynamicObjectCollection("indexentry").addNew().set("index", index);
        SaveServiceHelper.save(new DynamicObject[]{record});
        IndexModelBusinessDynamic model = IndexModelBusinessDynamic.create(record.getPkValue());
        // Table number "f10" yields the table t_psa_dyif10 checked below and the entity psa_dyif10
        // with columns orgf10 and periodf10 read in assertSums.
        model.setTableNumber("f10");
        model.setTableName("Index table");
        model.createTable();
        model.saveChange();
        assertTrue(Database.tableExists("t_psa_dyif10"));
        // The schema gets one filter per dimension with comparetype "0" and is saved again once
        // the filter rows are added.
        DynamicObject schema = IndexSeed.save("psa_indexmodelschema", "number", "IMS10", "indexmodel", record.getPkValue(), "enable", "1");
        for (String dim : new String[]{"org", "period"}) {
            DynamicObject filter = schema.getDynamicObjectCollection("dimensionfilter").addNew();
            filter.set("dimension", seed.get(dim));
            filter.set("comparetype", "0");
        }
        SaveServiceHelper.save(new DynamicObject[]{schema});

        IndexModelDLock lock = IndexModelDLock.create(model, IndexModelLockType.LOCK_SAVE_MODEL);
        // While the save-model lock is held, taking the sync-data lock on the same model fails
        // with LockException.
        assertTrue(lock.tryLock());
        assertThrows(LockException.class, () -> IndexModelDLock.create(model, IndexModelLockType.LOCK_SYNCDATA).tryLock());
        // Released before the syncs, so they run with no save-model lock held on the model.
        lock.unlock();

        IndexModelSyncDataExecParams params = new IndexModelSyncDataExecParams();
        // The request id keys the ExecuteCache entry that sync polls; the second run takes a new
        // id so it does not read the first run's progress.
        params.setRequestId("910010");
        params.setPkvalue(record.getPkValue());
        params.setTaskExecType(TaskExecTypeEnum.AUTO.getCode());
        params.setOrgList(Arrays.asList(o1, o2));
        params.setPeriodList(Arrays.asList(jan, feb));
        params.setPeriodType("5");
        params.setEndDate(new Date());
        sync(params);
        assertSums(index, o1, o2, jan, feb);
        // The run also leaves a task record for the model, whose status must be SUCCEED.
        DynamicObject task = QueryServiceHelper.queryOne("psa_taskmanagement", "execstatus,tasktype",
                new QFilter("indexmodelid", "=", record.getPkValue()).toArray());
        assertEquals(TaskStatusEnum.SUCCEED.getCode(), task.getString("execstatus"));

        // The value is stored as a JSON string, quotes included; the finally block deletes the row
        // so no later run finds the engine switched.
        DynamicObject useAlgoX = IndexSeed.save("bos_appparameter", "app", "psa", "key", "usealgox", "value", "\"true\"");
        try {
            params.setRequestId("910011");
            sync(params);
            assertSums(index, o1, o2, jan, feb);
        } finally {
            DeleteServiceHelper.delete("bos_appparameter", new QFilter("id", "=", useAlgoX.getPkValue()).toArray());
        }
    }

    /**
     * Checks the executor answers "success", then polls the cache entry for the request id up to
     * 200 times, 50 ms apart (about 10 seconds). Reaching the limit does not fail here, so a run
     * still unfinished then shows up as wrong sums.
     */
    private static void sync(IndexModelSyncDataExecParams params) throws InterruptedException {
        assertEquals("success", IndexModelSyncDataExecutor.create(params).syncExecute().getCode());
        for (int i = 0; i < 200; i++) {
            ExcuteCacheInfo info = ExecuteCache.get(params.getRequestId());
            if (info != null && info.getProgress() == 100) {
                break;
            }
            Thread.sleep(50);
        }
    }

    private static void assertSums(long index, long o1, long o2, long jan, long feb) {
        Map<String, BigDecimal> values = new HashMap<>();
        // A null filter reads every row; each must carry the one index's pk and value type "00".
        for (DynamicObject row : QueryServiceHelper.query("psa_dyif10", "orgf10,periodf10,index_pk,index_valuetype,index_value", null)) {
            assertEquals(index, row.getLong("index_pk"));
            assertEquals("00", row.getString("index_valuetype"));
            // Rows are keyed "org/period"; the size check then requires the four combinations
            // seeded above.
            values.put(row.getLong("orgf10") + "/" + row.getLong("periodf10"), row.getBigDecimal("index_value"));
        }
        assertEquals(4, values.size());
        // compareTo ignores scale, so 15 and 15.00 both pass; 15 is o1/jan's 10+5, and 1 is
        // o2/feb's single value.
        assertEquals(0, new BigDecimal("15").compareTo(values.get(o1 + "/" + jan)));
        assertEquals(0, new BigDecimal("1").compareTo(values.get(o2 + "/" + feb)));
    }
}
