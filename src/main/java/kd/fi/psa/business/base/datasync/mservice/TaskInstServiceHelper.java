/*
 * Sends task-instance registration and status updates to TaskManagementService in cloud fi, app
 * psa. Both methods serialize the whole TaskInstParams map to a JSON string as the single
 * argument. They return the service result cast, unchecked, to a string-typed
 * GenericServiceResult.
 */
package kd.fi.psa.business.base.datasync.mservice;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * @description: 应用中心任务实例服务
 */
public class TaskInstServiceHelper {

    public static GenericServiceResult<String> register(TaskInstParams params) {
        return (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("fi", "psa", "TaskManagementService",
                "registerTask", new Object[] {SerializationUtils.toJsonString(params)});
    }

    public static GenericServiceResult<String> update(TaskInstParams params) {
        return (GenericServiceResult<String>) DispatchServiceHelper.invokeBizService("fi", "psa", "TaskManagementService",
                "updateTaskStatus", new Object[] {SerializationUtils.toJsonString(params)});
    }

}
