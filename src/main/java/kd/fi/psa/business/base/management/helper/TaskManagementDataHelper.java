/*
 * Reads and writes psa_taskmanagement documents for the task service. loadDysByParam turns each set
 * criterion of a query into a filter, all of them joined with "and"; a pair of organization and
 * period matches a task of that organization whose period, or analysis period, is the given one.
 * Tasks come back whole (with their sub-task entries) in the order they were saved.
 */
package kd.fi.psa.business.base.management.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.management.bo.param.request.OrgPeriodCombBO;
import kd.fi.psa.common.base.management.bo.param.request.QueryTaskParam;

public class TaskManagementDataHelper {

    private static final String ENTITY = "psa_taskmanagement";

    public static DynamicObject[] loadDysByParam(QueryTaskParam queryTaskParam) {
        List<QFilter> filters = new ArrayList<>();
        Long requestId = queryTaskParam.getRequestId();
        if (requestId != null && requestId > 0) {
            filters.add(new QFilter("requestid", QCP.equals, requestId));
        }
        Long modelId = queryTaskParam.getModelId();
        if (modelId != null && modelId > 0) {
            filters.add(new QFilter("anamodel", QCP.equals, modelId));
        }
        if (!CollectionUtils.isEmpty(queryTaskParam.getTaskIds())) {
            filters.add(new QFilter("id", QCP.in, queryTaskParam.getTaskIds()));
        }
        if (!CollectionUtils.isEmpty(queryTaskParam.getOrgPeriodIds())) {
            filters.add(orgPeriodFilter(queryTaskParam.getOrgPeriodIds()));
        }
        if (!CollectionUtils.isEmpty(queryTaskParam.getTaskStatuses())) {
            filters.add(new QFilter("execstatus", QCP.in, queryTaskParam.getTaskStatuses()));
        }
        if (StringUtils.isNotBlank(queryTaskParam.getBusinessKey())) {
            filters.add(new QFilter("businesskey", QCP.equals, queryTaskParam.getBusinessKey()));
        }
        DynamicObject[] idDys = BusinessDataServiceHelper.load(ENTITY, "id", filters.toArray(new QFilter[0]), "id");
        Object[] pks = Arrays.stream(idDys).map(DynamicObject::getPkValue).toArray();
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(ENTITY));
    }

    /**
     * (org = o1 and (period = p1 or analysisperiod = p1)) or (org = o2 and ...) ...
     */
    private static QFilter orgPeriodFilter(List<OrgPeriodCombBO> orgPeriodIds) {
        QFilter filter = null;
        for (OrgPeriodCombBO orgPeriod : orgPeriodIds) {
            QFilter periodFilter = new QFilter("period", QCP.equals, orgPeriod.getPeriodId())
                    .or(new QFilter("analysisperiod", QCP.equals, orgPeriod.getPeriodId()));
            QFilter pairFilter = new QFilter("org", QCP.equals, orgPeriod.getOrgId()).and(periodFilter);
            filter = filter == null ? pairFilter : filter.or(pairFilter);
        }
        return filter;
    }

    /**
     * Saves tasks that were loaded and changed, with their sub-task entries.
     */
    public static void saveTask(DynamicObject[] taskDys) {
        SaveServiceHelper.update(taskDys);
    }

    /**
     * Saves newly built tasks.
     */
    public static void batchSave(DynamicObject[] taskDys) {
        SaveServiceHelper.save(taskDys);
    }
}
