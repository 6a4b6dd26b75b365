/*
 * Holds the shared rules for creating and updating sub-task entry rows and rolling their state up
 * into the parent task. A single instance is used by both update executors. createSubTask only
 * builds a row, and the caller must append it to the entry. updateSubTask first writes the new
 * status and then branches on it. Depending on the status, it clears or stamps times, recomputes
 * the parent's progress from the succeeded rows, and moves the parent's exec status. Neither
 * method saves anything, so the caller must persist the parent task.
 */
package kd.fi.psa.business.base.management.exec.executor;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.psa.common.base.management.bo.param.request.SubTaskInfo;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;

/**
 * SubTaskService
 *
 * 子任务单执行服务
 */
public class SubTaskService {

    /**
     * Eager singleton; the class keeps no fields of its own, so one instance serves all callers.
     */
    private static final SubTaskService service = new SubTaskService();

    private SubTaskService() {
    }

    public static SubTaskService getInstance() {
        return service;
    }

    /**
     * 根据子任务信息，创建子任务
     *
     * @param subTaskInfo 子任务信息
     * @return 子任务单据
     */
    public DynamicObject createSubTask(SubTaskInfo subTaskInfo, DynamicObjectType dyt) {
        // Sets seq from the sub-task index, which later updates use to find this row again.
        DynamicObject subTaskDy = new DynamicObject(dyt);
        subTaskDy.set("seq", subTaskInfo.getSubTaskIndex());
        subTaskDy.set("taskname", subTaskInfo.getSubTaskName());
        subTaskDy.set("subtaskuuid", subTaskInfo.getUuid());
        subTaskDy.set("subtaskstatus", subTaskInfo.getSubTaskStatus());
        return subTaskDy;
    }

    /**
     * 根据子任务信息，更新子任务
     *
     * @param subTaskInfo 子任务信息
     * @param subTaskCount  子任务总数
     * @param taskDy  子任务对应的父任务单据
     * @param subTaskDy  待更新的子任务单据
     */
    public void updateSubTask(SubTaskInfo subTaskInfo, int subTaskCount, DynamicObject taskDy, DynamicObject subTaskDy) {
        int subTaskIndex = subTaskDy.getInt("seq");
        String subTaskStatus = subTaskInfo.getSubTaskStatus();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");

        // The status is written before the switch, so it is kept even for codes that reach the
        // default branch.
        subTaskDy.set("subtaskstatus", subTaskStatus);

        switch (SubTaskStatusEnum.getEnumByCode(subTaskStatus)) {
            case TODO:
                subTaskDy.set("subtaskalgoid",null);
                subTaskDy.set("subtaskstarttime",null);
                subTaskDy.set("subtaskendtime",null);
                subTaskDy.set("subconsumetimestr",null);
                subTaskDy.set("subtaskcomment",null);

                long countOfSuccess = subTaskEntry.stream()
                        .filter(subTask -> SubTaskStatusEnum.SUCCEED == SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus")))
                        .count();

                // A subTaskCount of zero makes this division throw ArithmeticException.
                taskDy.set("progress", new BigDecimal(countOfSuccess).multiply(new BigDecimal("100"))
                        .divide(new BigDecimal(subTaskCount),2,BigDecimal.ROUND_HALF_UP) + "%");

                break;
            case PROCESSING:
                subTaskDy.set("subtaskstarttime", new Date());
                subTaskDy.set("subtaskalgoid", subTaskInfo.getJobId());

                // Only the row with seq 1 moves the parent to PROCESSING and stamps its start
                // time. Later rows leave the parent unchanged.
                if (subTaskIndex == 1) {
                    taskDy.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
                    taskDy.set("startexectime", new Date());
                }

                break;
            case SUCCEED:
                Date subTaskStartTime = subTaskDy.getDate("subtaskstarttime");
                Date endTime = new Date();

                BigDecimal subTaskConsumerTime = null;
                if(subTaskStartTime != null) {
                    // Elapsed milliseconds become seconds with two decimals, for example 3725500
                    // ms gives 3725.50.
                    subTaskConsumerTime = new BigDecimal(endTime.getTime() - subTaskStartTime.getTime()).divide(new BigDecimal("1000"),2,BigDecimal.ROUND_HALF_UP);
                }

                subTaskDy.set("subtaskendtime",endTime);
                if(subTaskConsumerTime != null ) {
                    // intValue drops the fraction, so 3725.50 becomes 3725 seconds, formatted as
                    // hours:minutes:seconds "1:02:05". With no start time recorded, the duration
                    // text is left unset.
                    int consumeSeconds = subTaskConsumerTime.intValue();
                    subTaskDy.set("subconsumetimestr", String.format("%1$d:%2$02d:%3$02d", consumeSeconds / 3600, (consumeSeconds % 3600) / 60, consumeSeconds % 60));
                }

                // This row is already SUCCEED here, so it is counted. For example, the first
                // success out of 3 gives "33.33%".
                long countOfSuccess1 = subTaskEntry.stream()
                        .filter(subTask -> SubTaskStatusEnum.SUCCEED == SubTaskStatusEnum.getEnumByCode(subTask.getString("subtaskstatus")))
                        .count();

                taskDy.set("progress", new BigDecimal(countOfSuccess1).multiply(new BigDecimal("100"))
                        .divide(new BigDecimal(subTaskCount),2,BigDecimal.ROUND_HALF_UP) + "%");

                // The parent is marked SUCCEED when the row whose seq equals subTaskCount
                // succeeds. The statuses of the other rows are not checked.
                if (subTaskIndex == subTaskCount) {
                    taskDy.set("execstatus", TaskStatusEnum.SUCCEED.getCode());
                    taskDy.set("endexectime",endTime);

                    // The parent's duration is measured from the startexectime stamped by row 1's
                    // PROCESSING update. Without that stamp, only the end time is set.
                    Date taskStartTime = taskDy.getDate("startexectime");

                    BigDecimal taskConsumerTime = null;
                    if(taskStartTime != null){
                        taskConsumerTime = new BigDecimal(endTime.getTime() - taskStartTime.getTime()).divide(new BigDecimal("1000"),2,BigDecimal.ROUND_HALF_UP);
                    }

                    if(taskConsumerTime != null){
                        int consumeSeconds = taskConsumerTime.intValue();
                        taskDy.set("consumetimestr",String.format("%1$d:%2$02d:%3$02d", consumeSeconds/3600, (consumeSeconds%3600)/60, consumeSeconds%60));
                    }
                }

                break;
            case FAILED:
                endTime = new Date();
                subTaskDy.set("subtaskendtime", endTime);
                subTaskDy.set("subtaskcomment", subTaskInfo.getSubTaskComment());

                // Any single failed row marks the whole parent as FAILED and copies the row's
                // comment into the parent's loginfo.
                taskDy.set("execstatus", TaskStatusEnum.FAILED.getCode());
                taskDy.set("endexectime",endTime);

                taskDy.set("loginfo", subTaskInfo.getSubTaskComment());
                break;
            default:
                break;
        }
    }
}
