/*
 * Updates one existing task and its sub-task entries, then returns that task's bill number. The
 * task is found either by id or by request id plus one org/period pair, and the first match is
 * used. A sync task may also get a new fetch count. After that, each SubTaskInfo is matched to an
 * entry row by seq, then updated or appended through SubTaskService. The whole task is saved after
 * each info is applied, each time inside its own TXHandle.
 */
package kd.fi.psa.business.base.management.exec.executor;

import java.util.Collections;
import java.util.List;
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
import kd.fi.psa.common.base.management.bo.param.request.OrgPeriodCombBO;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.SubTaskInfo;
import kd.fi.psa.common.base.management.bo.param.request.UpdateTaskParam;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskExecuteException;

/**
 * UpdateTaskManagementExecutor
 *   单个任务更新执行器
 */
public class UpdateTaskManagementExecutor extends TaskManagementExecutor<UpdateTaskParam> {

    @Override
    public Object execute(UpdateTaskParam updateTaskParam) {
        // The fetch count set below sits on the same object that executeSubEntry saves, so it is
        // only persisted by those saves.
        DynamicObject taskDy = this.getExistTaskByParam(updateTaskParam);

        // 如果任务类型是同步任务，且当前传输的拉取条数大于0，则更新拉取条数
        if (TaskTypeEnum.SYNC.getCode().equals(taskDy.getString("tasktype"))
                && updateTaskParam.getFetchCount() > 0) {
            taskDy.set("fetchcount", updateTaskParam.getFetchCount());
        }

        this.executeSubEntry(updateTaskParam.getSubTaskInfos(), updateTaskParam.getSubTaskCount(), taskDy);

        // The bill number comes from the loaded document, so it is the one assigned at
        // registration.
        return taskDy.get("billno");
    }

    /**
     * 根据子任务信息，更新(或生成)对应的子任务信息
     *
     * @param subTaskInfos 子任务信息
     *
     * @param subTaskCount 子任务数量
     *
     * @param taskDy 更新子任务对应的父任务单据
     */
    private void executeSubEntry(List<SubTaskInfo> subTaskInfos, int subTaskCount, DynamicObject taskDy) {
        SubTaskService subTaskService = SubTaskService.getInstance();
        DynamicObjectCollection subTaskEntry = taskDy.getDynamicObjectCollection("entryentity");

        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            int subTaskIndex = subTaskInfo.getSubTaskIndex();

            // 判断当前父任务是否存在目标子任务，如果存在，则更新子任务信息，若不存在，则创建子任务信息
            Optional<DynamicObject> subTaskEntryOption =
                    subTaskEntry.stream().filter(subTask -> subTask.getInt("seq") == subTaskIndex).findAny();

            // Each info opens its own handle and saves the full task, so a list of three infos
            // means three saves. Any exception is rethrown as KDBizException carrying only its
            // message.
            try (TXHandle txHandle = TX.required()) {
                if (subTaskEntryOption.isPresent()) {
                    subTaskService.updateSubTask(subTaskInfo, subTaskCount, taskDy, subTaskEntryOption.get());
                } else {
                    subTaskEntry.add(subTaskService.createSubTask(subTaskInfo, subTaskEntry.getDynamicObjectType()));
                }

                TaskManagementDataHelper.saveTask(new DynamicObject[]{taskDy});
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }

        }
    }

    /**
     * 根据传入参数，定位当前需要更新子任务的任务单据
     *
     * @param updateTaskParam 任务分录参数信息
     * @return 任务单DynamicObject
     */
    private DynamicObject getExistTaskByParam(UpdateTaskParam updateTaskParam) {
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        Long taskId = updateTaskParam.getTaskId();
        // A positive task id is the only query filter used. A null or non-positive id makes the
        // lookup fall back to request id plus the single org/period pair.
        if (taskId != null && taskId > 0) {
            queryTaskParam.setTaskIds(Collections.singletonList(taskId));
        } else {
            OrgPeriodCombBO orgPeriodCombBO = OrgPeriodCombBO.of(updateTaskParam.getOrgId(), updateTaskParam.getPeriodId());
            queryTaskParam.setRequestId(updateTaskParam.getRequestId());
            queryTaskParam.setOrgPeriodIds(Collections.singletonList(orgPeriodCombBO));
        }
        DynamicObject[] ExistTaskDys = TaskManagementDataHelper.loadDysByParam(queryTaskParam);

        if (ArrayUtils.isEmpty(ExistTaskDys)) {
            throw new TaskExecuteException(
                    String.format(ResManager.loadKDString("当前更新的任务不存在。（任务参数：%s）",
                            "UpdateTaskManagementExecutor_2", "fi-psa-business"), updateTaskParam));
        }

        // Only the first loaded task is updated, even if the query matched several.
        return ExistTaskDys[0];
    }

}
