/*
 * Registers a new task after validating the request and checking for conflicting tasks already on
 * record. checkParam requires the identifying fields. beforeExecute then queries existing tasks
 * with the same analysis model, organization-period combinations and business key. A pending or
 * running match cancels the request outright, while an already succeeded match cancels it only to
 * ask for confirmation, unless force is set. Both checks reuse getExistTaskByStatuses, and a
 * cancellation is carried back through the wrapper rather than by an exception.
 */
package kd.fi.psa.business.base.management.exec.processor.manage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.business.base.management.factory.TaskParamFactory;
import kd.fi.psa.business.base.management.helper.TaskManagementDataHelper;
import kd.fi.psa.common.base.management.bo.param.BeforeWrapperParam;
import kd.fi.psa.common.base.management.bo.param.request.OrgPeriodCombBO;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.bo.param.request.RegisterTaskParam;
import kd.fi.psa.common.base.management.bo.result.ParamCheckResult;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskResultCodeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;

/**
 * 注册简单任务管理处理器
 */
public class RegisterTaskManagementProcessor extends TaskManagementProcessor<RegisterTaskParam> {

    private static final Log logger = LogFactory.getLog(RegisterTaskManagementProcessor.class);

    public RegisterTaskManagementProcessor() {
        super(TaskOptTypeEnum.REGISTER);
    }

    @Override
    ParamCheckResult checkParam(RegisterTaskParam registerTaskParam) {
        logger.info(String.format("[RegisterTaskManagementProcessor - checkParam - 取数任务注册请求参数] registerTaskParam : %s", registerTaskParam.toString()));

        // Fields are checked in a fixed order and the first failure is returned, so a request
        // missing several fields reports only the first one.
        String cloudId = registerTaskParam.getCloudId();
        if (StringUtils.isBlank(cloudId)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("“云ID”不能为空。", "RegisterTaskManagementProcessor_0", "fi-psa-business", new Object[0]));
        }
        String appId = registerTaskParam.getAppId();
        if (StringUtils.isBlank(appId)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("appId不能为空。", "RegisterTaskManagementProcessor_1", "fi-psa-business", new Object[0]));
        }
        String taskType = registerTaskParam.getTaskType();
        if (StringUtils.isBlank(taskType)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("任务类型不能为空。", "RegisterTaskManagementProcessor_2", "fi-psa-business", new Object[0]));
        }
        // A non-blank task type that getEnumByCode does not recognise throws, and the exception
        // message becomes the error text.
        try {
            TaskTypeEnum.getEnumByCode(taskType);
        } catch (Exception e) {
            return ParamCheckResult.of(false, e.getMessage());
        }

        Long anaModelId = registerTaskParam.getAnaModelId();
        // For each of the three ids, null, zero and negative values are all rejected.
        if (anaModelId == null || anaModelId <= 0L) {
            return ParamCheckResult.of(false, ResManager.loadKDString("分析模型id不合法。", "RegisterTaskManagementProcessor_3", "fi-psa-business", new Object[0]));
        }
        Long requestId = registerTaskParam.getRequestId();
        if (requestId == null || requestId <= 0L) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请求id不合法。", "RegisterTaskManagementProcessor_4", "fi-psa-business", new Object[0]));
        }
        Long creatorId = registerTaskParam.getCreatorId();
        if (creatorId == null || creatorId <= 0L) {
            return ParamCheckResult.of(false, ResManager.loadKDString("创建人id不合法。", "RegisterTaskManagementProcessor_5", "fi-psa-business", new Object[0]));
        }

        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // At least one organization-period combination must be given; its entries are not
        // inspected here.
        if (CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("“组织”和“期间”须至少一个不为空。", "RegisterTaskManagementProcessor_6", "fi-psa-business", new Object[0]));
        }

        String businessKey = registerTaskParam.getBusinessKey();
        if (StringUtils.isBlank(businessKey)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("业务Key参数值不能为空。", "RegisterTaskManagementProcessor_12", "fi-psa-business", new Object[0]));
        }

        //校验执行任务规则参数是否有误
        String taskExecType = registerTaskParam.getTaskExecType();
        // Only blankness is checked; the value is not matched against a known set here.
        if (StringUtils.isBlank(taskExecType)) {
            return ParamCheckResult.of(false, ResManager.loadKDString("请按要求填写任务执行类型参数值。", "RegisterTaskManagementProcessor_8", "fi-psa-business", new Object[0]));
        }

        return ParamCheckResult.of(true, "");
    }

    @Override
    protected boolean isTriggerDistribute(RegisterTaskParam registerTaskParam) {
        // Returning false keeps a successful registration from starting task distribution in
        // process.
        return false;
    }

    @Override
    protected void beforeExecute(BeforeWrapperParam<RegisterTaskParam> beforeWrapperParam) {
        RegisterTaskParam registerTaskParam = beforeWrapperParam.getParam();

        //业务重复验证
        //检验组织+期间是否已存在任务，若存在，则需要警告
        //待执行或者执行中状态的任务
        DynamicObject[] doTodoOrExecutingTasks = this.getExistTaskByStatuses(registerTaskParam, TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode());

        // This check runs first and regardless of force, so force never lets a request through
        // while a matching task is still pending or running.
        if(!ArrayUtils.isEmpty(doTodoOrExecutingTasks)) {
            // The task type and period shown in the message come from the first matching record
            // only.
            TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(doTodoOrExecutingTasks[0].getString("tasktype"));

            // Names are collected into a set, so duplicates collapse and the order of names is not
            // fixed.
            Set<String> orgNames = Arrays.stream(doTodoOrExecutingTasks).map(dy -> dy.getDynamicObject("org").getString("name")).collect(Collectors.toSet());
            // With more than 10 distinct names, only 10 are shown, followed by the total. For 12
            // organizations the text holds 10 names and the count 12; with 10 or fewer, all names
            // are joined.
            String orgNameStr = orgNames.size() > 10 ? String.format(ResManager.loadKDString("%1$s等%2$s个组织", "RegisterTaskManagementProcessor_11", "fi-psa-business", new Object[0]),
                                                    orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size()) : String.join("、", orgNames);

            // Cancelling here makes manage skip the executor and return CLIENT_ERROR_401 with this
            // message.
            beforeWrapperParam.setCancel(true);
            beforeWrapperParam.setErrorCode(TaskResultCodeEnum.CLIENT_ERROR_401.getCode());
            beforeWrapperParam.setCancelMessage(String.format(ResManager.loadKDString("所选组织在该期间已有待执行或执行中的任务，请重新选择组织。（组织：%1$s；期间：%2$s；任务类型：%3$s）", "RegisterTaskManagementProcessor_9",
                            "fi-psa-business", new Object[0]), orgNameStr, getPeriodName(doTodoOrExecutingTasks[0]), taskTypeEnum.getText()));
            return;
        }

        //二次确认取决于是否强制取数，如果选择强制取数，则不需要二次确认
        boolean force = registerTaskParam.isForce();
        // When force is set, the succeeded-task lookup is not run at all.
        if(!force) {
            //已执行成功的任务
            DynamicObject[] doSucceedTasks = this.getExistTaskByStatuses(registerTaskParam, TaskStatusEnum.SUCCEED.getCode());

            if(!ArrayUtils.isEmpty(doSucceedTasks)) {
                TaskTypeEnum taskTypeEnum = TaskTypeEnum.getEnumByCode(doSucceedTasks[0].getString("tasktype"));

                Set<String> orgNames = Arrays.stream(doSucceedTasks).map(dy -> dy.getDynamicObject("org").getString("name")).collect(Collectors.toSet());
                String orgNameStr = orgNames.size() > 10 ? String.format(ResManager.loadKDString("%1$s等%2$s个组织", "RegisterTaskManagementProcessor_11", "fi-psa-business", new Object[0]),
                                                        orgNames.stream().limit(10).collect(Collectors.joining("、")), orgNames.size()) : String.join("、", orgNames);

                beforeWrapperParam.setCancel(true);
                // TO_CONFIRM, distinct from the 401 code above, marks this as a request for
                // confirmation rather than a refusal.
                beforeWrapperParam.setErrorCode(TaskResultCodeEnum.TO_CONFIRM.getCode());
                beforeWrapperParam.setCancelMessage(String.format(ResManager.loadKDString("所选组织（%1$s）在此期间（%2$s）已执行过该任务（%3$s），请确认是否继续执行。", "RegisterTaskManagementProcessor_10",
                                    "fi-psa-business", new Object[0]), orgNameStr, getPeriodName(doSucceedTasks[0]), taskTypeEnum.getText()));
                // With no succeeded match, the method ends without touching the wrapper and
                // execution proceeds.
                return;
            }
        }
    }

    /**
     * Builds a query parameter from the factory and fills it with the register request's model id,
     * organization-period combinations and business key, plus the given statuses. It then loads
     * matching task records directly through TaskManagementDataHelper rather than through
     * QueryTaskManagementProcessor, so that processor's validation is not applied. Several
     * statuses are matched together, as in the pending-or-running check.
     */
    protected DynamicObject[] getExistTaskByStatuses(RegisterTaskParam registerTaskParam, String... taskStatuses) {
        // The cast relies on the factory returning a QueryTaskParam for QUERY.
        QueryTaskParam queryTaskParam = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, null);
        queryTaskParam.setModelId(registerTaskParam.getAnaModelId());
        queryTaskParam.setOrgPeriodIds(registerTaskParam.getOrgPeriodIds());
        queryTaskParam.setTaskStatuses(Stream.of(taskStatuses).collect(Collectors.toList()));
        queryTaskParam.setBusinessKey(registerTaskParam.getBusinessKey());
        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }

    // A task registered on psa_analysisperiod keeps its period in analysisperiod.
    private String getPeriodName(DynamicObject taskDy) {
        DynamicObject period = taskDy.getDynamicObject("period");
        return (period != null ? period : taskDy.getDynamicObject("analysisperiod")).getString("name");
    }
}
