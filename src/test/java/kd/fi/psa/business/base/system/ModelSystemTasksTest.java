/*
 * Exercises two model maintenance jobs against real tables built for a seeded model. The helper
 * creates a model, gives it a table number, creates its tables and saves it, so each test starts
 * with a main table and a detail table named from the suffix. The drop task is run through execute
 * with a modelId parameter. It is judged by its third feedback entry and by both tables being
 * gone. The dimhash upgrade is judged by the stored fdimhash values and by its refusal while a
 * sync-data model lock is held.
 */
package kd.fi.psa.business.base.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.designer.ModelSeed;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;

class ModelSystemTasksTest {

    /**
     * Saves the model only after createTable, so the tests work on both tables; they check the
     * names t_psa_dyn plus suffix and the same with _d, which come from the table number.
     */
    private static ModelBusinessDynamic modelWithTables(String suffix) {
        ModelBusinessDynamic model = ModelBusinessDynamic.create(ModelSeed.model(suffix));
        model.setTableNumber(suffix);
        model.setTableName("T " + suffix);
        model.createTable();
        SaveServiceHelper.save(new DynamicObject[]{model.getDynamic()});
        return model;
    }

    @Test
    void dropTaskDropsTheTablesAndReportsAnUnknownModel() {
        ModelBusinessDynamic model = modelWithTables("s3");
        AnalysisModelDroptableTask task = new AnalysisModelDroptableTask();
        task.execute(RequestContext.get(), Collections.singletonMap("modelId", model.getPkValue()));
        // Index 2 of the feedback list carries the outcome; the same slot holds the error notice
        // for the unknown id below.
        assertTrue(task.getFeedback().get(2).contains("success=true"));
        assertFalse(Database.tableExists("t_psa_dyns3"));
        assertFalse(Database.tableExists("t_psa_dyns3_d"));

        AnalysisModelDroptableTask unknown = new AnalysisModelDroptableTask();
        // -1 matches no saved model, so the task is expected to report an error notice instead of
        // throwing.
        unknown.execute(RequestContext.get(), Collections.singletonMap("modelId", -1L));
        assertTrue(unknown.getFeedback().get(2).contains("msgType=errorNotice"));
    }

    @Test
    void dimhashUpgradeBlanksTheHashesUnderTheModelLock() {
        ModelBusinessDynamic model = modelWithTables("s4");
        // Detail rows cover a real hash, a blank and a null (row 4 gets no fdimhash), and the main
        // table gets one more, so the check below proves every row in both tables ends up blank
        // whatever it held before.
        Database.update("insert into t_psa_dyns4_d (fid, fdimhash) values (1, 'a1'), (2, ' ')");
        Database.update("insert into t_psa_dyns4_d (fid) values (4)");
        Database.update("insert into t_psa_dyns4 (fid, fdimhash) values (3, 'b2')");
        DimhashMarkUpgrade upgrade = new DimhashMarkUpgrade();

        assertTrue(upgrade.upgrade((Long) model.getPkValue()));
        List<Object[]> rows = Database.query("select fdimhash from t_psa_dyns4_d union all select fdimhash from t_psa_dyns4").rows;
        // Four rows: three from the detail table and one from the main table, joined by union all.
        assertEquals(4, rows.size());
        rows.forEach(row -> assertEquals(" ", row[0]));
        // A null model id makes upgrade return false instead of failing.
        assertFalse(upgrade.upgrade(null));

        // A sync-data lock on the same model, over org 1 and period 2, must make the upgrade
        // throw; unlock sits in finally so a failed assertion cannot leave the lock held.
        ModelDLock held = ModelDLock.create(model.getDynamic(), ModelLockType.LOCK_SYNCDATA);
        held.setOrgAndPeriod(Collections.singletonList(1L), Collections.singletonList(2L));
        try {
            held.lock();
            assertThrows(KDBizException.class, () -> upgrade.upgrade((Long) model.getPkValue()));
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            held.unlock();
        }
        // Confirms that unlock really released the lock after the upgrade was refused.
        assertFalse(held.existLock());
    }
}
