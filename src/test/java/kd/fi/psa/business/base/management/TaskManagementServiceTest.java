package kd.fi.psa.business.base.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.datasync.mservice.TaskInstParams;
import kd.fi.psa.business.base.datasync.mservice.TaskInstServiceHelper;
import kd.fi.psa.business.base.management.factory.TaskManagementProcessorFactory;
import kd.fi.psa.business.base.management.factory.TaskParamFactory;
import kd.fi.psa.common.base.management.bo.result.TaskManagementResult;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskResultCodeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;

/**
 * The task service called by name, as the data sync calls it through TaskInstServiceHelper.
 */
class TaskManagementServiceTest {

    /**
     * Number and name are both set to the given text, and the generated primary key is returned;
     * TaskManagementRulesTest seeds through this too.
     */
    static long seed(String entity, String name) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        dy.set("number", name);
        dy.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{dy});
        return (Long) dy.getPkValue();
    }

    /** The request SyncDataExecutor.registerToTaskManager sends. */
    private static TaskInstParams registerParams(long requestId, long modelId, boolean force, long[]... orgPeriods) {
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", requestId);
        params.put("taskExecType", TaskExecTypeEnum.AUTO.getCode());
        params.put("anaModelId", modelId + "");
        List<Map<String, ?>> list = new ArrayList<>();
        for (long[] orgPeriod : orgPeriods) {
            Map<String, Object> map = new HashMap<>();
            map.put("orgId", orgPeriod[0]);
            map.put("periodId", orgPeriod[1]);
            list.add(map);
        }
        params.put("orgPeriodIds", list);
        params.put("businessKey", "sync");
        params.put("force", force);
        params.put("periodBaseData", "bd_period");
        params.put("taskType", TaskTypeEnum.SYNC.getCode());
        params.put("creatorId", RequestContext.get().getCurrUserId());
        params.put("businessInfo", "ClickHouse");
        return params;
    }

    /** The request SyncDataRunnable sends for one sub-task (pushSubTask, commitSubTask, releaseSubTask). */
    private static GenericServiceResult<String> update(long requestId, Long org, Long period, int index, SubTaskStatusEnum status,
                                                       String comment, int fetchCount) {
        // subTaskCount is fixed at 2, so the valid sub-task indexes are 1 and 2; fetchCount goes
        // with each update.
        TaskInstParams params = new TaskInstParams();
        params.put("fetchCount", fetchCount);
        params.put("subTaskCount", 2);
        params.put("requestId", requestId);
        params.put("orgId", org);
        params.put("periodId", period);
        Map<String, Object> map = new HashMap<>();
        map.put("subTaskIndex", index);
        map.put("subTaskName", "sub" + index);
        map.put("subTaskStatus", status.getCode());
        map.put("jobId", "job" + index);
        map.put("subTaskComment", comment);
        List<Map<String, Object>> infos = new ArrayList<>();
        infos.add(map);
        params.put("subTaskInfos", infos);
        return TaskInstServiceHelper.update(params);
    }

    private static DynamicObject[] bills(long requestId) {
        // Ordering by id returns the bills in the order they were saved.
        return BusinessDataServiceHelper.load("psa_taskmanagement", "id", new QFilter[]{new QFilter("requestid", "=", requestId)}, "id");
    }

    /**
     * Returns null when no bill of that request has the given org.
     */
    private static DynamicObject bill(long requestId, long org) {
        for (DynamicObject dy : bills(requestId)) {
            if (dy.getLong("org_id") == org) {
                return dy;
            }
        }
        return null;
    }

    @Test
    void registerSavesOneNumberedTodoBillPerOrgAndPeriod() {
        long model = seed("psa_analysismodel", "model-r");
        long east = seed("bos_org", "East Co");
        long south = seed("bos_org", "South Co");
        long period = seed("bd_period", "2024-01");
        long requestId = DB.genGlobalLongId();

        GenericServiceResult<String> result = TaskInstServiceHelper.register(
                registerParams(requestId, model, false, new long[]{east, period}, new long[]{south, period}));

        assertTrue(result.getSuccess());
        assertEquals(TaskResultCodeEnum.SUCCESS.getCode(), result.getCode());
        // The data is the number of bills created, as text.
        assertEquals("2", result.getData());
        DynamicObject[] bills = bills(requestId);
        assertEquals(2, bills.length);
        assertNotEquals(bills[0].getString("billno"), bills[1].getString("billno"));
        for (DynamicObject bill : bills) {
            assertTrue(bill.getString("billno").startsWith("RW"));
            assertEquals(TaskStatusEnum.TODO.getCode(), bill.getString("execstatus"));
            // A fresh bill shows "0%" without decimals, unlike the "0.00%" the roll-up writes.
            assertEquals("0%", bill.getString("progress"));
            assertEquals(model, bill.getLong("anamodel_id"));
            assertEquals("2024-01", bill.getDynamicObject("period").getString("name"));
            // Through this helper the request id is stored as taskid, unlike the raw JSON register
            // in TaskManagementRulesTest.
            assertEquals(requestId, bill.getLong("taskid"));
            assertEquals("sync", bill.getString("businesskey"));
        }
        assertEquals("East Co", bills[0].getDynamicObject("org").getString("name"));
        assertEquals("South Co", bills[1].getDynamicObject("org").getString("name"));
    }

    @Test
    void registerRefusesAPendingOrgPeriodAndABlankCloudId() {
        long model = seed("psa_analysismodel", "model-x");
        long east = seed("bos_org", "East Co");
        long south = seed("bos_org", "South Co");
        long period = seed("bd_period", "2024-02");
        long requestId = DB.genGlobalLongId();
        assertTrue(TaskInstServiceHelper.register(
                registerParams(requestId, model, false, new long[]{east, period}, new long[]{south, period})).getSuccess());

        // Force does not get past a pair that is still pending, unlike the confirmation case; the
        // refusal names the pair.
        GenericServiceResult<String> again = TaskInstServiceHelper.register(
                registerParams(DB.genGlobalLongId(), model, true, new long[]{south, period}));
        assertFalse(again.getSuccess());
        assertEquals(TaskResultCodeEnum.CLIENT_ERROR_401.getCode(), again.getCode());
        assertTrue(again.getMessage().contains("（组织：South Co；期间：2024-02；任务类型：取数）"), again.getMessage());

        // A cloudId of only a space counts as empty, and nothing is saved, as the model still has
        // two bills afterwards.
        TaskInstParams blankCloud = registerParams(DB.genGlobalLongId(), model, false, new long[]{east, seed("bd_period", "2024-03")});
        blankCloud.put("cloudId", " ");
        GenericServiceResult<String> refused = TaskInstServiceHelper.register(blankCloud);
        assertFalse(refused.getSuccess());
        assertEquals(TaskResultCodeEnum.CLIENT_ERROR.getCode(), refused.getCode());
        assertEquals("“云ID”不能为空。", refused.getMessage());
        assertEquals(2, BusinessDataServiceHelper.load("psa_taskmanagement", "id",
                new QFilter[]{new QFilter("anamodel", "=", model)}).length);
    }

    @Test
    void updateMovesSubTasksAndRollsThemUpIntoTheTask() {
        long model = seed("psa_analysismodel", "model-u");
        long org = seed("bos_org", "East Co");
        long period = seed("bd_period", "2024-04");
        long requestId = DB.genGlobalLongId();
        TaskInstServiceHelper.register(registerParams(requestId, model, false, new long[]{org, period}));
        String billno = bill(requestId, org).getString("billno");
        update(requestId, org, period, 1, SubTaskStatusEnum.TODO, null, 0);
        update(requestId, org, period, 2, SubTaskStatusEnum.TODO, null, 0);

        // The data returned is the bill number, and the first PROCESSING row moves the task to
        // PROCESSING.
        GenericServiceResult<String> processing = update(requestId, org, period, 1, SubTaskStatusEnum.PROCESSING, null, 0);
        assertTrue(processing.getSuccess());
        assertEquals(billno, processing.getData());
        assertEquals(TaskStatusEnum.PROCESSING.getCode(), bill(requestId, org).getString("execstatus"));

        // One of two rows done gives 50.00%; the job id is stored as subtaskalgoid and elapsed
        // time reads H:MM:SS, a run under ten seconds matching the pattern.
        update(requestId, org, period, 1, SubTaskStatusEnum.SUCCEED, "", 0);
        DynamicObject task = bill(requestId, org);
        assertEquals("50.00%", task.getString("progress"));
        assertEquals(TaskStatusEnum.PROCESSING.getCode(), task.getString("execstatus"));
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("job1", rows.get(0).getString("subtaskalgoid"));
        assertTrue(rows.get(0).getString("subconsumetimestr").matches("0:00:0\\d"));

        update(requestId, org, period, 2, SubTaskStatusEnum.PROCESSING, null, 0);
        // The last row's SUCCEED gives 100.00%, ends the task as SUCCEED, and stores the fetch
        // count of 7 and the end time.
        GenericServiceResult<String> done = update(requestId, org, period, 2, SubTaskStatusEnum.SUCCEED, "", 7);
        assertTrue(done.getSuccess());
        task = bill(requestId, org);
        assertEquals("100.00%", task.getString("progress"));
        assertEquals(TaskStatusEnum.SUCCEED.getCode(), task.getString("execstatus"));
        assertEquals(7, task.getInt("fetchcount"));
        assertNotNull(task.getDate("endexectime"));
        assertTrue(task.getString("consumetimestr").matches("0:00:0\\d"));
    }

    @Test
    void aFailedSubTaskFailsTheTaskWithItsComment() {
        long model = seed("psa_analysismodel", "model-f");
        long org = seed("bos_org", "East Co");
        long period = seed("bd_period", "2024-05");
        long requestId = DB.genGlobalLongId();
        TaskInstServiceHelper.register(registerParams(requestId, model, false, new long[]{org, period}));
        update(requestId, org, period, 1, SubTaskStatusEnum.TODO, null, 0);
        update(requestId, org, period, 1, SubTaskStatusEnum.PROCESSING, null, 0);

        // The failed row's comment goes both to the task's loginfo and to the row, and the task
        // gets an end time.
        assertTrue(update(requestId, org, period, 1, SubTaskStatusEnum.FAILED, "source down", 0).getSuccess());

        DynamicObject task = bill(requestId, org);
        assertEquals(TaskStatusEnum.FAILED.getCode(), task.getString("execstatus"));
        assertEquals("source down", task.getString("loginfo"));
        assertNotNull(task.getDate("endexectime"));
        assertEquals("source down", task.getDynamicObjectCollection("entryentity").get(0).getString("subtaskcomment"));
    }

    @Test
    void queryByRequestIdReturnsTheSavedBills() {
        long model = seed("psa_analysismodel", "model-q");
        long east = seed("bos_org", "East Co");
        long south = seed("bos_org", "South Co");
        long period = seed("bd_period", "2024-06");
        long requestId = DB.genGlobalLongId();
        TaskInstServiceHelper.register(registerParams(requestId, model, false, new long[]{east, period}, new long[]{south, period}));

        // The processor is called directly with a request holding only requestId; its data is the
        // array of bills in saved order.
        TaskManagementResult result = TaskManagementProcessorFactory.get(TaskOptTypeEnum.QUERY)
                .process(TaskParamFactory.get(TaskOptTypeEnum.QUERY, "{\"requestId\":" + requestId + "}"));

        assertEquals(TaskResultCodeEnum.SUCCESS.getCode(), result.getCode());
        DynamicObject[] found = (DynamicObject[]) result.getData();
        assertEquals(2, found.length);
        assertEquals(east, found[0].getLong("org_id"));
        assertEquals(south, found[1].getLong("org_id"));
        assertEquals(bills(requestId)[1].getString("billno"), found[1].getString("billno"));
    }
}
