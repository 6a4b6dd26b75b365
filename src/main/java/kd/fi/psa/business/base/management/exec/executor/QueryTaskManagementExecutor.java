/*
 * Returns the task documents that TaskManagementDataHelper loads for the query parameter, with no
 * further processing.
 */
package kd.fi.psa.business.base.management.exec.executor;

import kd.fi.psa.business.base.management.helper.TaskManagementDataHelper;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;

/**
 * QueryTaskManagementExecutor
 *  查询任务执行器
 */
public class QueryTaskManagementExecutor extends TaskManagementExecutor<QueryTaskParam> {

    @Override
    public Object execute(QueryTaskParam queryTaskParam) {
        return TaskManagementDataHelper.loadDysByParam(queryTaskParam);
    }

}
