/*
 * Forwards task lifecycle events (success, failure, pending and sub-task notices) to the remote
 * PATaskArrangeService in cloud fi, app pa. Each call packs its arguments into an object array in
 * the order shown and discards any return value.
 */
package kd.fi.psa.business.base.datasync.mservice;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * description: 应用中心任务服务
 */
public class TaskArrangeServiceHelper {

    public static void taskSuccess(Long nodeLogId, Long requestId, String batchNo) {
        DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "taskSuccess",
            new Object[] {nodeLogId, requestId, batchNo});
    }

    /**
     * endSubTask is passed through unchanged to the remote taskFail call.
     */
    public static void taskFail(Long nodeLogId, Long requestId, String errMessage, boolean endSubTask) {
        DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "taskFail",
            new Object[] {nodeLogId, requestId, errMessage, endSubTask});
    }

    /**
     * Unlike the other methods, this one does nothing when nodeLogId is null, so callers without a
     * node log can call it freely.
     */
    public static void subTaskNotify(Long nodeLogId, Long requestId) {
        if (null != nodeLogId) {
            DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "subTaskNotify",
                    new Object[]{nodeLogId, requestId});
        }
    }

    public static void taskPending(Long nodeLogId, String errMessage) {
        DispatchServiceHelper.invokeBizService("fi", "pa", "PATaskArrangeService", "taskPending",
                new Object[]{nodeLogId, errMessage});
    }

}
