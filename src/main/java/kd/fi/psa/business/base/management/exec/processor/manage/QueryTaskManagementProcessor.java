/*
 * Validates a task query before the shared flow hands it to the QUERY executor, refusing a request
 * that names no filter at all so that an unrestricted query over all tasks cannot be made. Any
 * single usable criterion is enough; the checks are independent, and the first one found returns
 * success.
 */
package kd.fi.psa.business.base.management.exec.processor.manage;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.psa.common.base.management.bo.param.request.OrgPeriodCombBO;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;
import kd.fi.psa.common.base.management.bo.result.ParamCheckResult;
import kd.fi.psa.common.base.management.enums.TaskOptTypeEnum;

/**
 * 简单任务查询处理器
 */
public class QueryTaskManagementProcessor extends TaskManagementProcessor<QueryTaskParam> {

    public QueryTaskManagementProcessor() {
        super(TaskOptTypeEnum.QUERY);
    }


    @Override
    ParamCheckResult checkParam(QueryTaskParam queryTaskParam) {
        //入参不能都为空，不可以查询全部。
        Long requestId = queryTaskParam.getRequestId();
        // An id of zero or below counts as absent, the same as null.
        if(requestId != null && requestId > 0) {
            return ParamCheckResult.of(true, "");
        }
        Long modelId = queryTaskParam.getModelId();
        if(modelId != null && modelId > 0) {
            return ParamCheckResult.of(true, "");
        }
        List<Long> taskIds = queryTaskParam.getTaskIds();
        // Empty lists and blank keys also count as absent, so a request whose only criterion is an
        // empty taskIds list still fails.
        if(!CollectionUtils.isEmpty(taskIds)) {
            return ParamCheckResult.of(true, "");
        }
        List<OrgPeriodCombBO> orgPeriodIds = queryTaskParam.getOrgPeriodIds();
        if(!CollectionUtils.isEmpty(orgPeriodIds)) {
            return ParamCheckResult.of(true, "");
        }
        List<String> taskStatuses = queryTaskParam.getTaskStatuses();
        if(!CollectionUtils.isEmpty(taskStatuses)) {
            return ParamCheckResult.of(true, "");
        }
        String businessKey = queryTaskParam.getBusinessKey();
        if(StringUtils.isNotBlank(businessKey)) {
            return ParamCheckResult.of(true, "");
        }
        // Reached only when every criterion is missing.
        return ParamCheckResult.of(false, ResManager.loadKDString("查询请求参数不能全部为空。", "QueryTaskManagementProcessor_0", "fi-psa-business", new Object[0]));
    }

}
