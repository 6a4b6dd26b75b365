/*
 * Exercises the rules of the task service, both in process and through the dispatched service.
 * SubTaskService rolls each sub-task row into the parent task's progress, status and elapsed time,
 * and updateTaskStatus rejects malformed requests with a client-error code and message.
 * registerTask asks for confirmation when a pair has already succeeded unless force is set, and
 * refuses a pair that is still pending. An unparsable request still returns a server-error result.
 * The tests share saved data, so each one seeds its own model, org and period and uses a fresh
 * request id.
 */
package kd.fi.psa.business.base.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.management.exec.executor.SubTaskService;
import kd.fi.psa.common.base.management.bo.param.request.SubTaskInfo;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskResultCodeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;

/**
 * The rules the task service rests on: sub-task roll-up, the update checks, the second confirmation of a
 * registration, and the service's answer when an exception escapes the processor.
 */
class TaskManagementRulesTest {

    /**
     * Builds a status update for one sub-task, addressed by its 1-based index.
     */
    private static SubTaskInfo info(int index, SubTaskStatusEnum status) {
        SubTaskInfo info = new SubTaskInfo();
        info.setSubTaskIndex(index);
        info.setSubTaskStatus(status.getCode());
        return info;
    }

    /**
     * invokeBizService returns Object, so the result is cast; the JSON text is its only argument.
     */
    @SuppressWarnings("unchecked")
    private static GenericServiceResult<String> call(String method, String json) {
        return (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("fi", "psa", "TaskManagementService", method, new Object[]{json});
    }

    /**
     * Builds a register request for a single org and period pair; force decides whether a pair
     * that already succeeded runs again without confirmation.
     */
    private static String registerJson(long requestId, long model, long org, long period, boolean force) {
        return "{\"cloudId\":\"fi\",\"appId\":\"psa\",\"requestId\":" + requestId + ",\"taskExecType\":\"manual\",\"anaModelId\":\"" + model
                + "\",\"orgPeriodIds\":[{\"orgId\":" + org + ",\"periodId\":" + period + "}],\"businessKey\":\"sync\",\"force\":" + force
                + ",\"taskType\":\"sync\",\"creatorId\":1}";
    }

    @Test
    void subTaskSucceedWritesConsumeTimeAndProgressAndTodoResetsTheRow() {
        // The task and its rows live only in memory; updateSubTask changes the given task and row
        // directly.
        SubTaskService service = SubTaskService.getInstance();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("psa_taskmanagement");
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        for (int i = 1; i <= 3; i++) {
            rows.add(service.createSubTask(info(i, SubTaskStatusEnum.TODO), rows.getDynamicObjectType()));
        }
        // 3725500 ms is 1 h 2 min 5.5 s, shown as 1:02:05 with the half second dropped.
        rows.get(0).set("subtaskstarttime", new Date(System.currentTimeMillis() - 3725500L));

        // One of three rows done gives 1/3 = 33.33%, and the task status stays unset because rows
        // remain open.
        service.updateSubTask(info(1, SubTaskStatusEnum.SUCCEED), 3, task, rows.get(0));
        assertEquals("1:02:05", rows.get(0).getString("subconsumetimestr"));
        assertEquals("33.33%", task.getString("progress"));
        assertNull(task.getString("execstatus"));

        service.updateSubTask(info(1, SubTaskStatusEnum.TODO), 3, task, rows.get(0));
        assertNull(rows.get(0).getDate("subtaskendtime"));
        assertNull(rows.get(0).getString("subconsumetimestr"));
        assertEquals("0.00%", task.getString("progress"));

        // the last row ends the task, timed from the task's start
        task.set("startexectime", new Date(System.currentTimeMillis() - 7200000L));
        service.updateSubTask(info(3, SubTaskStatusEnum.SUCCEED), 3, task, rows.get(2));
        assertEquals("33.33%", task.getString("progress"));
        assertEquals(TaskStatusEnum.SUCCEED.getCode(), task.getString("execstatus"));
        assertEquals("2:00:00", task.getString("consumetimestr"));
        assertNull(rows.get(2).getString("subconsumetimestr"));
    }

    @Test
    void updateRefusesBadRequestsAndUnknownTasks() {
        long requestId = DB.genGlobalLongId();
        // The head leaves the JSON open so each case can finish it; subTaskCount of 2 bounds the
        // index, so index 3 is refused.
        String head = "{\"requestId\":" + requestId + ",\"subTaskCount\":2,";
        String[][] cases = {
                {head + "\"orgId\":null,\"periodId\":5,\"subTaskInfos\":[{\"subTaskIndex\":1,\"subTaskStatus\":\"0\"}]}", "组织ID不合法。"},
                {head + "\"orgId\":4,\"periodId\":5,\"subTaskInfos\":[{\"subTaskIndex\":3,\"subTaskStatus\":\"0\"}]}", "子任务索引不合法。"},
                {head + "\"orgId\":4,\"periodId\":5,\"subTaskInfos\":[{\"subTaskIndex\":1,\"subTaskStatus\":\"9\"}]}", "子任务状态“9”不存在。"},
                {head + "\"orgId\":4,\"periodId\":5,\"subTaskInfos\":[]}", "子任务信息不能为空。"},
        };
        // The request JSON doubles as the failure message, so a failing case shows which input it
        // was.
        for (String[] c : cases) {
            GenericServiceResult<String> result = call("updateTaskStatus", c[0]);
            assertFalse(result.getSuccess(), c[0]);
            assertEquals(TaskResultCodeEnum.CLIENT_ERROR.getCode(), result.getCode(), c[0]);
            assertEquals(c[1], result.getMessage());
        }

        // a well-formed update of a task nobody registered
        GenericServiceResult<String> unknown = call("updateTaskStatus",
                head + "\"orgId\":4,\"periodId\":5,\"subTaskInfos\":[{\"subTaskIndex\":1,\"subTaskStatus\":\"1\"}]}");
        // A well-formed request for an unregistered request id is still a client error, and the
        // message may carry text after its fixed start.
        assertEquals(TaskResultCodeEnum.CLIENT_ERROR.getCode(), unknown.getCode());
        assertTrue(unknown.getMessage().startsWith("当前更新的任务不存在。"), unknown.getMessage());
    }

    @Test
    void registerAsksToConfirmASucceededOrgPeriodUnlessForced() {
        long model = TaskManagementServiceTest.seed("psa_analysismodel", "model-c");
        long org = TaskManagementServiceTest.seed("bos_org", "North Co");
        long period = TaskManagementServiceTest.seed("bd_period", "2024-07");
        long requestId = DB.genGlobalLongId();
        // Registered through this JSON path the bill keeps taskid 0; marking it SUCCEED directly
        // stands for a finished run.
        assertTrue(call("registerTask", registerJson(requestId, model, org, period, false)).getSuccess());
        DynamicObject done = BusinessDataServiceHelper.load("psa_taskmanagement", "id",
                new QFilter[]{new QFilter("requestid", "=", requestId)})[0];
        assertEquals(0L, done.getLong("taskid"));
        done.set("execstatus", TaskStatusEnum.SUCCEED.getCode());
        SaveServiceHelper.update(new DynamicObject[]{done});

        // The same pair under a new request id and without force is answered with TO_CONFIRM and a
        // message naming the org, period and task type.
        GenericServiceResult<String> confirm = call("registerTask", registerJson(DB.genGlobalLongId(), model, org, period, false));
        assertFalse(confirm.getSuccess());
        assertEquals(TaskResultCodeEnum.TO_CONFIRM.getCode(), confirm.getCode());
        assertEquals("所选组织（North Co）在此期间（2024-07）已执行过该任务（取数），请确认是否继续执行。", confirm.getMessage());

        // With force set the pair is registered anyway, so the model now has two bills.
        assertTrue(call("registerTask", registerJson(DB.genGlobalLongId(), model, org, period, true)).getSuccess());
        assertEquals(2, BusinessDataServiceHelper.load("psa_taskmanagement", "id", new QFilter[]{new QFilter("anamodel", "=", model)}).length);
    }

    @Test
    void registerOnAnalysisPeriodsKeepsThePeriodThereAndRefusesAPendingPair() {
        long model = TaskManagementServiceTest.seed("psa_analysismodel", "model-a");
        long org = TaskManagementServiceTest.seed("bos_org", "West Co");
        long period = TaskManagementServiceTest.seed("psa_analysisperiod", "FY2024.M08");
        long requestId = DB.genGlobalLongId();
        // Replacing the closing "}]" inserts periodBaseData after the orgPeriodIds array, so the
        // period id is stored in analysisperiod and period stays empty.
        String json = registerJson(requestId, model, org, period, false).replace("}]", "}],\"periodBaseData\":\"psa_analysisperiod\"");
        assertTrue(call("registerTask", json).getSuccess());
        DynamicObject task = BusinessDataServiceHelper.load("psa_taskmanagement", "id",
                new QFilter[]{new QFilter("requestid", "=", requestId)})[0];
        assertNull(task.getDynamicObject("period"));
        assertEquals(period, task.getLong("analysisperiod_id"));

        // A second registration of the still pending pair gets CLIENT_ERROR_401, and the message
        // ends with the org, period and task type.
        GenericServiceResult<String> again = call("registerTask", json.replace("\"requestId\":" + requestId, "\"requestId\":" + DB.genGlobalLongId()));
        assertEquals(TaskResultCodeEnum.CLIENT_ERROR_401.getCode(), again.getCode());
        assertTrue(again.getMessage().endsWith("（组织：West Co；期间：FY2024.M08；任务类型：取数）"), again.getMessage());
    }

    @Test
    void anExceptionOutsideTheProcessorStillGetsAnAnswer() {
        // Unparsable JSON fails while the parameter object is being built, yet the service still
        // returns SERVER_ERROR with the factory's message.
        GenericServiceResult<String> result = call("registerTask", "{not json");

        assertFalse(result.getSuccess());
        assertEquals(TaskResultCodeEnum.SERVER_ERROR.getCode(), result.getCode());
        assertEquals("[TaskParamFactory] 初始化任务参数对象失败。", result.getMessage());
    }
}
