/*
 * Registers new psa_taskmanagement documents, one for each org/period pair in the request.
 * buildTaskDys asks the code rule service for one bill number per pair and fills each document
 * with its starting values. execute then saves them all in one batch call and returns how many
 * were built. A test registration stops before any of this and returns 0.
 */
package kd.fi.psa.business.base.management.exec.executor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.psa.business.base.management.helper.TaskManagementDataHelper;
import kd.fi.psa.common.base.management.bo.param.request.OrgPeriodCombBO;
import kd.fi.psa.common.base.management.bo.param.request.RegisterTaskParam;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.management.exception.TaskExecuteException;

/**
 * RegisterTaskManagementExecutor
 *  任务注册执行器
 */
public class RegisterTaskManagementExecutor extends TaskManagementExecutor<RegisterTaskParam> {

    @Override
    public Object execute(RegisterTaskParam registerTaskParam) {
        // A test registration builds and saves nothing, and reports zero tasks.
        if (registerTaskParam.isTestRegister()) {
            return 0;
        }

        DynamicObject[] taskDys = this.buildTaskDys(registerTaskParam);
        TaskManagementDataHelper.batchSave(taskDys);
        return taskDys.length;
    }

    /**
     * 构建注册任务
     */
    protected DynamicObject[] buildTaskDys(RegisterTaskParam registerTaskParam) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("psa_taskmanagement");
        List<OrgPeriodCombBO> orgPeriodIds = registerTaskParam.getOrgPeriodIds();
        // One bill number is requested per org/period pair, and entry i later takes
        // batchNumbers[i]. For example, three pairs need three numbers.
        String[] batchNumbers = CodeRuleServiceHelper.getBatchNumber("psa_taskmanagement",
                new DynamicObject(EntityMetadataCache.getDataEntityType("psa_taskmanagement")),
                null, orgPeriodIds.size());

        // With no numbers returned, no coding rule applies, so registration stops before any
        // document is built.
        if (ArrayUtils.isEmpty(batchNumbers)) {
            throw new TaskExecuteException(
                    ResManager.loadKDString("生成任务时找不到有效的编号规则，请检查任务管理模块的编号规则配置。",
                            "RegisterTaskManagementExecutor_0",
                            "fi-psa-business"));
        }

        // One timestamp is taken, so every document in this batch gets the same createtime.
        Date now = new Date();
        List<DynamicObject> registerTaskDys = new ArrayList<>(orgPeriodIds.size());

        for (int i = 0; i < orgPeriodIds.size(); i++) {
            OrgPeriodCombBO orgPeriodCombBO = orgPeriodIds.get(i);

            DynamicObject dynamicObject = new DynamicObject(dataEntityType);
            dynamicObject.set("requestid", registerTaskParam.getRequestId());
            // taskid is set to the request id only when the exec type is AUTO. For any other type
            // it is left unset.
            if(TaskExecTypeEnum.AUTO.getCode().equals(registerTaskParam.getTaskExecType())){
                dynamicObject.set("taskid", registerTaskParam.getRequestId());
            }
            dynamicObject.set("billno", batchNumbers[i]);
            dynamicObject.set("billstatus", "A");
            dynamicObject.set("tasktype", registerTaskParam.getTaskType());
            dynamicObject.set("anamodel", registerTaskParam.getAnaModelId());
            dynamicObject.set("org", orgPeriodCombBO.getOrgId());
            // The period id goes to analysisperiod only when the period base data is
            // psa_analysisperiod. In every other case, including null, it goes to period.
            if(StringUtils.equals("psa_analysisperiod", registerTaskParam.getPeriodBaseData())){
                dynamicObject.set("analysisperiod", orgPeriodCombBO.getPeriodId());
            }else{
                dynamicObject.set("period", orgPeriodCombBO.getPeriodId());
            }
            dynamicObject.set("creator", registerTaskParam.getCreatorId());
            dynamicObject.set("createtime", now);

            dynamicObject.set("progress", "0%");
            dynamicObject.set("execstatus", TaskStatusEnum.TODO.getCode());
            dynamicObject.set("exectype", registerTaskParam.getTaskExecType());
            dynamicObject.set("businessinfo", registerTaskParam.getBusinessInfo());
            dynamicObject.set("businesskey", registerTaskParam.getBusinessKey());
            dynamicObject.set("fetchcount", 0);
            registerTaskDys.add(dynamicObject);
        }

        // The array keeps the order of orgPeriodIds.
        return registerTaskDys.toArray(new DynamicObject[0]);
    }
}
