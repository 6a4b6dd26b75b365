/*
 * Validates and prepares a request that updates the status of subtasks belonging to a data-fetch
 * task, through three overridden hooks of the generic processor. checkParam rejects a malformed
 * request with a localized message. isTriggerDistribute always answers false. beforeExecute trims
 * each subtask comment in place to at most 1024 characters, so the same SubTaskInfo objects carry
 * the shortened text onward.
 */
package kd.fi.psa.business.base.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.base.management.bo.param.BeforeWrapperParam;
import kd.fi.psa.common.base.management.bo.param.request.SubTaskInfo;
import kd.fi.psa.common.base.management.bo.param.request.UpdateTaskParam;
import kd.fi.psa.common.base.management.bo.result.ParamCheckResult;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;

/**
 * 取数任务更新的处理过程
 */
public class UpdateTaskManagementProcessor extends TaskManagementProcessor<UpdateTaskParam>{
    private static final Log logger = LogFactory.getLog(UpdateTaskManagementProcessor.class);
    public UpdateTaskManagementProcessor() {
        super(TaskOptTypeEnum.UPDATE);
    }
    /**
     * Checks stop at the first problem and return it as a failed ParamCheckResult; a success
     * carries an empty message.
     */
    @Override
    ParamCheckResult checkParam(UpdateTaskParam updateTaskParam) {
        logger.info(String.format("[UpdateTaskManagementProcessor - checkParam - 取数任务更新请求参数] registerTaskParam : %s",
                updateTaskParam.toString()));

        Long taskId = updateTaskParam.getTaskId();
        Long requestId = updateTaskParam.getRequestId();
        Long orgId = updateTaskParam.getOrgId();
        Long periodId = updateTaskParam.getPeriodId();

        // The task must be identified either by a positive taskId or by requestId, orgId and
        // periodId all being positive; with a valid taskId the other three are not checked. For
        // example, taskId null, requestId 5 and orgId 0 fails with the organization message.
        if((taskId == null || taskId <= 0)
                && (requestId == null || requestId <= 0 || orgId == null || orgId <= 0
                || periodId == null || periodId <= 0)){
            if(requestId == null || requestId <= 0) {
                return ParamCheckResult.of(false, ResManager.loadKDString("任务请求ID不合法。", "UpdateTaskManagementProcessor_3", "fi-psa-business", new Object[0]));
            }
            if (orgId == null || orgId <= 0) {
                return ParamCheckResult.of(false, ResManager.loadKDString("组织ID不合法。", "UpdateTaskManagementProcessor_4", "fi-psa-business", new Object[0]));
            }
            // Reached only when requestId and orgId are both valid, so periodId is the bad one.
            return ParamCheckResult.of(false, ResManager.loadKDString("期间ID不合法。", "UpdateTaskManagementProcessor_5", "fi-psa-business", new Object[0]));
        }

        int subTaskCount = updateTaskParam.getSubTaskCount();
        if(subTaskCount < 1){
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。", "UpdateTaskManagementProcessor_0", "fi-psa-business", new Object[0]));
        }

        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        if(CollectionUtils.isEmpty(subTaskInfos)){
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。", "UpdateTaskManagementProcessor_8", "fi-psa-business", new Object[0]));
        }

        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskStatus = subTaskInfo.getSubTaskStatus();
            if(StringUtils.isBlank(subTaskStatus)){
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。", "UpdateTaskManagementProcessor_1", "fi-psa-business", new Object[0]));
            }

            // The looked-up value is discarded, so the call serves only as a check, and the
            // message of any exception it throws becomes the failure text.
            try{
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception e) {
                return ParamCheckResult.of(false, e.getMessage());
            }

            // Indexes are 1-based and bounded by the declared count: with subTaskCount 3, indexes
            // 1 to 3 pass while 0 or 4 fail. Duplicate indexes are not rejected.
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            if(subTaskIndex < 1 || subTaskIndex > subTaskCount){
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。", "UpdateTaskManagementProcessor_2", "fi-psa-business", new Object[0]));
            }
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected boolean isTriggerDistribute(UpdateTaskParam param) {
        return Boolean.FALSE;
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<UpdateTaskParam> beforeWrapperParam) {
        UpdateTaskParam updateTaskParam = beforeWrapperParam.getParam();
        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        for (SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskComment = subTaskInfo.getSubTaskComment();
            // A comment of 1500 characters becomes its first 1024; blank or shorter comments are
            // left as they are.
            if (StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskInfo.setSubTaskComment(subTaskComment.substring(0, 1024));
            }
        }

    }
}
