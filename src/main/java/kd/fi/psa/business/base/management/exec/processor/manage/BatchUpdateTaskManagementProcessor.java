/*
 * Batch-updates the status of subtasks that belong to one task request. The shared process flow
 * first runs checkParam, which rejects the request at the first bad field. Only after that does
 * beforeExecute run, trimming over-long subtask comments in place before the BATCH_UPDATE executor
 * receives the same parameter object. Task distribution is not triggered afterwards, because the
 * base default is kept.
 */
package kd.fi.psa.business.base.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.base.management.bo.param.BeforeWrapperParam;
import kd.fi.psa.common.base.management.bo.param.request.BatchUpdateTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.SubTaskInfo;
import kd.fi.psa.common.base.management.bo.result.ParamCheckResult;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;

/**
 * 批量更新简单任务管理处理器
 */
public class BatchUpdateTaskManagementProcessor extends TaskManagementProcessor<BatchUpdateTaskParam> {

    private static final Log logger = LogFactory.getLog(BatchUpdateTaskManagementProcessor.class);

    public BatchUpdateTaskManagementProcessor() {
        super(TaskOptTypeEnum.BATCH_UPDATE);
    }

    @Override
    ParamCheckResult checkParam(BatchUpdateTaskParam updateTaskParam) {
        logger.info(String.format("[BatchUpdateTaskManagementProcessor - checkParam] : %s", updateTaskParam.toString()));

        Long requestId = updateTaskParam.getRequestId();
        if (requestId == null || requestId <= 0) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务请求ID不合法。", "BatchUpdateTaskManagementProcessor_0", "fi-psa-business", new Object[0]));
        }
        // Subtask indexes are 1-based and must fall within this total, so a count below 1 would
        // leave no valid index.
        int subTaskCount = updateTaskParam.getSubTaskCount();
        if (subTaskCount < 1) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务总数不合法。", "BatchUpdateTaskManagementProcessor_1", "fi-psa-business", new Object[0]));
        }

        List<SubTaskInfo> subTaskInfos = updateTaskParam.getSubTaskInfos();
        if (CollectionUtils.isEmpty(subTaskInfos)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("子任务信息不能为空。", "BatchUpdateTaskManagementProcessor_2", "fi-psa-business", new Object[0]));
        }
        // Entries are checked in list order, and the first invalid one decides the returned
        // message.
        for(SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskStatus = subTaskInfo.getSubTaskStatus();
            if (StringUtils.isBlank(subTaskStatus)) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务更新状态不能为空。", "BatchUpdateTaskManagementProcessor_3", "fi-psa-business", new Object[0]));
            }
            // Only the lookup's exception matters here: an unknown status code makes getEnumByCode
            // throw, and its message becomes the error text.
            try {
                SubTaskStatusEnum.getEnumByCode(subTaskStatus);
            } catch (Exception exception) {
                return ParamCheckResult.of(false, exception.getMessage());
            }
            int subTaskIndex = subTaskInfo.getSubTaskIndex();
            // For example, with subTaskCount 3, indexes 1 to 3 pass while 0 or 4 fail.
            if (subTaskIndex < 1 || subTaskIndex > subTaskCount) {
                return ParamCheckResult.of(false, ResManager.loadKDString("子任务索引不合法。", "BatchUpdateTaskManagementProcessor_4", "fi-psa-business", new Object[0]));
            }
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<BatchUpdateTaskParam> beforeWrapperParam) {
        BatchUpdateTaskParam batchUpdateTaskParam = beforeWrapperParam.getParam();
        List<SubTaskInfo> subTaskInfos = batchUpdateTaskParam.getSubTaskInfos();
        // The list is non-empty here because process only reaches beforeExecute after checkParam
        // has succeeded.
        for(SubTaskInfo subTaskInfo : subTaskInfos) {
            String subTaskComment = subTaskInfo.getSubTaskComment();
            // Comments longer than 1024 characters are cut to their first 1024. Shorter or blank
            // ones are left as they are, and this step never cancels the request.
            if(StringUtils.isNotBlank(subTaskComment) && subTaskComment.length() > 1024) {
                subTaskInfo.setSubTaskComment(subTaskComment.substring(0, 1024));
            }
        }
    }
}
