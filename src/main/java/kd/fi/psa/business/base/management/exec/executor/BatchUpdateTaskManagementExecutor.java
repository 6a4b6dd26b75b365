/*
 * Applies one batch of sub-task changes to every task that shares the request id in the parameter.
 * It loads those tasks, then matches each SubTaskInfo to an entry row by its seq. A match is
 * updated through SubTaskService, and an index with no row gets a new row appended. All tasks are
 * then saved in one call. That call, like the lookup, runs inside the TXHandle opened by execute.
 */
package kd.fi.psa.business.base.management.exec.executor;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.management.factory.TaskParamFactory;
import kd.fi.psa.business.base.management.helper.TaskManagementDataHelper;
import kd.fi.psa.common.base.management.bo.param.request.BatchUpdateTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.SubTaskInfo;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskExecuteException;

/**
 * BatchUpdateTaskManagementExecutor
 *
 * 批量任务更新执行器
 */
public class BatchUpdateTaskManagementExecutor extends TaskManagementExecutor<BatchUpdateTaskParam> {

    @Override
    public Object execute(BatchUpdateTaskParam updateTaskParam) {
        // The lookup, the edits and the final save all run while this handle is open, and
        // try-with-resources closes it afterwards.
        try (TXHandle txHandle = TX.required()) {
            try {
                createOrUpdateSubTask(updateTaskParam);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // Any failure is rethrown as KDBizException carrying only the message, including the
            // TaskExecuteException for a missing task.
            throw new KDBizException(e.getMessage());
        }

        // Callers always get null here; the work is done only through saved state.
        return null;
    }

    /**
     * 更新/创建子任务
     * @param updateTaskParam 任务分录参数信息
     */
    private void createOrUpdateSubTask(BatchUpdateTaskParam updateTaskParam) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObject[] taskDys = this.getExistTaskByParam(updateTaskParam);

        // Every SubTaskInfo is applied to every loaded task, so two tasks with the same request id
        // receive identical sub-task changes.
        for (DynamicObject taskDy : taskDys) {
            DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");

            for (SubTaskInfo subTaskInfo : updateTaskParam.getSubTaskInfos()) {
                int subTaskIndex = subTaskInfo.getSubTaskIndex();
                // Rows are matched by seq against the sub-task index. The stream runs on each
                // pass, so a row appended for an earlier info is found by a later info with the
                // same index.
                Optional<DynamicObject> subTaskEntryOption =
                        subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();

                if (subTaskEntryOption.isPresent()) {
                    subTaskService.updateSubTask(subTaskInfo, updateTaskParam.getSubTaskCount(), taskDy,
                            subTaskEntryOption.get());
                } else {
                    subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                }
            }
        }

        // The tasks are saved once, after all of them are edited, rather than once per task.
        TaskManagementDataHelper.saveTask(taskDys);
    }

    /**
     * 根据传入参数，定位当前需要更新子任务的任务单据
     *
     * @param updateTaskParam 任务分录参数信息
     * @return 任务单DynamicObject 集合
     */
    private DynamicObject[] getExistTaskByParam(BatchUpdateTaskParam updateTaskParam) {
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        // Only the request id narrows the query, so it may return several tasks.
        queryTaskParam.setRequestId(updateTaskParam.getRequestId());

        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);

        // An empty result stops the batch before anything is edited.
        if (ArrayUtils.isEmpty(ExistTaskDys)) {
            throw new TaskExecuteException(
                    String.format(ResManager.loadKDString("当前更新的任务不存在，更新任务参数为 : %s。",
                            "BatchUpdateTaskManagementExecutor_0", "fi-psa-business"), updateTaskParam));
        }

        return ExistTaskDys;
    }

}
