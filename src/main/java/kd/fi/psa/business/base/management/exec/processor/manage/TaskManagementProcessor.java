/*
 * Runs every task-management operation through one fixed sequence: validate the parameter, give
 * the subclass a chance to cancel or adjust it, call the executor chosen for the operation type,
 * and on success optionally trigger task distribution. Subclasses supply checkParam and may
 * override beforeExecute and isTriggerDistribute. The executor is looked up once in the
 * constructor and kept for the processor's lifetime. Every outcome, including validation failures
 * and executor exceptions, comes back as a TaskManagementResult code and message rather than being
 * thrown.
 */
package kd.fi.psa.business.base.management.exec.processor.manage;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.management.exec.executor.TaskManagementExecutor;
import kd.fi.psa.business.base.management.exec.processor.Processor;
import kd.fi.psa.business.base.management.factory.TaskManagementExecutorFactory;
import kd.fi.psa.business.base.management.helper.TaskDistributor;
import kd.fi.psa.common.base.management.bo.param.BeforeWrapperParam;
import kd.fi.psa.common.base.management.bo.param.request.TaskParam;
import kd.fi.psa.common.base.management.bo.result.ParamCheckResult;
import kd.fi.psa.common.base.management.bo.result.TaskManagementResult;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskResultCodeEnum;
import kd.fi.psa.common.base.management.exception.TaskExecuteException;

/**
 * 简单任务管理处理器
 */
public abstract class TaskManagementProcessor<P extends TaskParam> implements Processor<P> {

    private static final Log logger = LogFactory.getLog(TaskManagementProcessor.class);

    protected final TaskOptTypeEnum taskOptTypeEnum;

    protected TaskManagementExecutor<P> taskManagementExecutor;

    public TaskManagementProcessor(TaskOptTypeEnum taskOptTypeEnum) {
        this.taskOptTypeEnum = taskOptTypeEnum;
        // The executor is fetched by operation type, so each subclass must pass its own type to
        // this constructor.
        this.taskManagementExecutor = TaskManagementExecutorFactory.get(this.taskOptTypeEnum);
    }

    @Override
    public TaskManagementResult process(P requestData) {
        ParamCheckResult checkResult = this.checkParam(requestData);
        if(!checkResult.isValid()) {
            // Validation failures never reach beforeExecute or the executor.
            return TaskManagementResult.of(TaskResultCodeEnum.CLIENT_ERROR.getCode(), checkResult.getErrorMessage());
        }
        TaskManagementResult resp = this.manage(requestData);
        // Any non-success code, including one set by a cancelled beforeExecute, is returned as is,
        // and distribution is skipped.
        if(TaskResultCodeEnum.SUCCESS != TaskResultCodeEnum.getEnumByCode(resp.getCode())) {
            return resp;
        }

        //触发任务分发
        if(isTriggerDistribute(requestData)) {
            TaskDistributor.getInstance().triggerTaskDistribute();
        }
        return resp;
    }

    abstract ParamCheckResult checkParam(P param);

    private TaskManagementResult manage(P taskParam) {
        //处理前的动作
        BeforeWrapperParam<P> beforeWrapperParam = BeforeWrapperParam.of(taskParam, false, "", "");
        beforeExecute(beforeWrapperParam);

        TaskManagementResult taskManagementResult = TaskManagementResult.of("", "");
        if(!beforeWrapperParam.isCancel()) {
            try {
                taskManagementResult.setData(taskManagementExecutor.execute(taskParam));
                // SUCCESS is set only after execute returns, so on an exception it stays unset and
                // the catch blocks assign the error code.
                taskManagementResult.setCode(TaskResultCodeEnum.SUCCESS.getCode());

            } catch (TaskExecuteException taskExecuteException) {
                // TaskExecuteException is reported as a client error. The cause's message is used
                // when a cause is present; otherwise the exception's own message is used.
                String errorMessage = taskExecuteException.getCause() != null ? taskExecuteException.getCause().getMessage() : taskExecuteException.getMessage();

                taskManagementResult.setCode(TaskResultCodeEnum.CLIENT_ERROR.getCode());
                taskManagementResult.setErrorMessage(errorMessage);
                logger.error("[TaskManagementProcessor - manage] 任务执行异常", taskExecuteException);

            } catch (Exception exception) {
                // Any other exception maps to a server error, using the same cause-first message
                // rule.
                String errorMessage = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();

                taskManagementResult.setCode(TaskResultCodeEnum.SERVER_ERROR.getCode());
                taskManagementResult.setErrorMessage(errorMessage);
                logger.error("[TaskManagementProcessor - manage] 系统异常", exception);
            }
        }
        else {
            // A cancelled request returns the code and message that beforeExecute chose, without
            // running the executor.
            taskManagementResult.setCode(beforeWrapperParam.getErrorCode());
            taskManagementResult.setErrorMessage(beforeWrapperParam.getCancelMessage());
        }
        return taskManagementResult;
    }

    protected void beforeExecute(BeforeWrapperParam<P> beforeWrapperParam) {

    }

    protected boolean isTriggerDistribute(P taskParam) {
        return false;
    }

}
