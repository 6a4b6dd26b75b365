/*
 * The task management service of app fi/psa, called by name ("TaskManagementService") with the
 * request's JSON. Each method turns the JSON into the operation's parameter, runs the operation's
 * processor and answers a GenericServiceResult: success when the code is SUCCESS, the
 * TaskResultCodeEnum code, the error message, and the executor's answer as text (the count of
 * registered tasks, or the bill number of the updated task). A processor reports the failures it
 * knows as codes, but creating the parameter, checking it and the pre-execution step run outside
 * its guard; what they throw is answered here as a SERVER_ERROR, with the same cause-first message
 * rule, so that a caller always gets a result.
 */
package kd.fi.psa.business.base.management;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.fi.psa.business.base.management.exec.processor.manage.TaskManagementProcessor;
import kd.fi.psa.business.base.management.factory.TaskManagementProcessorFactory;
import kd.fi.psa.business.base.management.factory.TaskParamFactory;
import kd.fi.psa.common.base.management.bo.param.request.TaskParam;
import kd.fi.psa.common.base.management.bo.result.TaskManagementResult;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskResultCodeEnum;

public class TaskManagementService {

    private static final Log logger = LogFactory.getLog(TaskManagementService.class);

    public GenericServiceResult<String> registerTask(String jsonData) {
        return this.manage(TaskOptTypeEnum.REGISTER, jsonData);
    }

    public GenericServiceResult<String> updateTaskStatus(String jsonData) {
        return this.manage(TaskOptTypeEnum.UPDATE, jsonData);
    }

    private GenericServiceResult<String> manage(TaskOptTypeEnum taskOptTypeEnum, String jsonData) {
        TaskManagementResult result;
        try {
            TaskParam taskParam = TaskParamFactory.get(taskOptTypeEnum, jsonData);
            TaskManagementProcessor<TaskParam> processor = TaskManagementProcessorFactory.get(taskOptTypeEnum);
            result = processor.process(taskParam);
        } catch (Exception exception) {
            logger.error("[TaskManagementService - " + taskOptTypeEnum.getCode() + "] 系统异常", exception);
            String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            result = TaskManagementResult.of(TaskResultCodeEnum.SERVER_ERROR.getCode(), errorMessage);
        }

        GenericServiceResult<String> serviceResult = new GenericServiceResult<>();
        serviceResult.setSuccess(TaskResultCodeEnum.SUCCESS.getCode().equals(result.getCode()));
        serviceResult.setCode(result.getCode());
        serviceResult.setMessage(result.getErrorMessage());
        serviceResult.setData(result.getData() == null ? null : String.valueOf(result.getData()));
        return serviceResult;
    }
}
