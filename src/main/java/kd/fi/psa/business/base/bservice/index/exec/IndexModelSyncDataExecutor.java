/*
 * Runs an index model data sync in the background and records the outcome in task management and
 * in the per-request execute cache. syncExecute validates that enabled schemas exist, seeds the
 * cache with the org count and submits this object to the thread service. It returns an error code
 * rather than throwing. run locks the model and registers a task record. It then hands the schemas
 * and a params copy to an IndexModelSyncDataRunnable on another thread and blocks until that
 * runnable's callback fires. Once unblocked it closes the task record and writes the final
 * message.
 */
package kd.fi.psa.business.base.bservice.index.exec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;
import kd.fi.psa.business.base.bservice.lock.IndexModelLockType;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.index.IndexModelSyncDataExecParams;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskExecuteException;
import kd.fi.psa.common.base.util.DateUtil;

/**
 * @Description IndexModelSyncDataExecutor 指标模型同步数据（生成指标加工数据）处理任务
 */
public class IndexModelSyncDataExecutor implements Runnable {

    private static final Log logger = LogFactory.getLog(IndexModelSyncDataExecutor.class);

    private static final int MAX_THREAD = 2;

    /**
     * Serves as a completion latch: run takes one of the two fair permits, the callback returns
     * it, and run then waits for both, so run continues only after onFinish or onFail has been
     * called.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);
    private final String requestId;
    private final IndexModelBusinessDynamic indexModel;
    private final IndexModelSyncDataExecParams params;
    private final List<Object> schemaPrimaryKeys;
    private DynamicObject dynamicObject;

    private IndexModelSyncDataExecutor(IndexModelSyncDataExecParams params) {
        this.params = params;
        this.requestId = params.getRequestId();
        this.indexModel = IndexModelBusinessDynamic.create(params.getPkvalue());
        QFilter qFilter = new QFilter("indexmodel", "=", params.getPkvalue()).and("enable", "=", "1");
        // Schema keys are read once at construction, so schemas enabled after this point are not
        // used by this instance.
        schemaPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(IndexModelSchemaBusinessDynamic.entityName, qFilter.toArray(), null, -1);
    }

    public static IndexModelSyncDataExecutor create(IndexModelSyncDataExecParams params) {
        return new IndexModelSyncDataExecutor(params);
    }

    public String getRequestId() {
        return requestId;
    }

    private void valid() {
        // A null or empty key list raises fail_01, which syncExecute returns as its error code.
        if (schemaPrimaryKeys == null || schemaPrimaryKeys.isEmpty()) {
            throw new KDBizException(new ErrorCode("fail_01", ResManager.loadKDString("请按要求配置指标模型取数方案。", "IndexModelSyncDataExecutor_0", "fi-psa-business",
                    new Object[0])), new Object[0]);
        }
    }

    @Override
    public void run() {

        // Once the sync is submitted, the lock is released inside the callbacks, on the sync thread.
        tryLock();

        List<IndexModelSchemaBusinessDynamic> schemaBusinessDynamics = buildIndexModelSchema(schemaPrimaryKeys);

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            unlock();
            throw new RuntimeException(e);
        }

        // Creates the record that updateTotalTask later updates, so it must run first.
        try {
            registerTotalTask();
        } catch (RuntimeException e) {
            unlock();
            throw e;
        }

        // The callback writes these on the worker thread; the semaphore release and the later
        // acquire make those writes visible to the reads below.
        StringBuffer stringBuffer = new StringBuffer();
        AtomicBoolean fail = new AtomicBoolean(false);
        IndexModelSyncDataRunnable runnable = new IndexModelSyncDataRunnable(indexModel, requestId);
        runnable.setSchemas(schemaBusinessDynamics);
        IndexModelSyncDataExecParams copyParams = params.copy();
        runnable.setParams(copyParams);
        runnable.setCallBack(new IIndexModelSyncDataCallBack() {

            @Override
            public void onFinish(Object report) {
                // The model is unlocked before the cache is written, so the lock is freed even if
                // the cache save throws.
                unlock();

                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.addSuccess(ResManager.loadKDString("执行完成。",  "IndexModelSyncDataExecutor_1", "fi-psa-business",
                        new Object[0]));
                ExecuteCache.save(requestId, mCache);

                semaphore.release();
            }

            @Override
            public void onFail(Object report, String message) {
                unlock();

                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.setErroMessage(message);
                stringBuffer.append(message);
                ExecuteCache.save(requestId, mCache);
                fail.set(true);

                semaphore.release();
            }
        });
        try {
            ThreadService.execute(runnable, TaskType.FAF_WORK_TASK, RequestContext.get());
        } catch (RuntimeException e) {
            unlock();
            throw e;
        }
        try {
            // Blocks until the callback has returned its permit, bringing both permits back.
            semaphore.acquire(MAX_THREAD);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        // The status depends only on whether onFail ran; its message becomes the task log info.
        TaskStatusEnum taskStatusEnum = fail.get() ? TaskStatusEnum.FAILED : TaskStatusEnum.SUCCEED;
        updateTotalTask(taskStatusEnum, stringBuffer.toString());

        ExcuteCacheInfo mCache = new ExcuteCacheInfo();
        // The count is the number of requested orgs, and this message is written after a failure
        // as well as after success.
        mCache.setMessage(String.format(ResManager.loadKDString("全部执行完成，完成%s个组织的取数。",  "IndexModelSyncDataExecutor_2", "fi-psa-business",
                new Object[0]), params.getOrgList().size()));
        mCache.setProgress(100);

        ExecuteCache.save(requestId, mCache);
    }

    private void tryLock() {
        indexModel.tryLock(IndexModelLockType.LOCK_SYNCDATA);
    }

    private void unlock() {
        indexModel.unLock();
    }

    private List<IndexModelSchemaBusinessDynamic> buildIndexModelSchema(List<Object> primaryKeys) {
        List<IndexModelSchemaBusinessDynamic> list = new ArrayList<>(primaryKeys.size());
        for (Object o : primaryKeys) {
            list.add(IndexModelSchemaBusinessDynamic.create(indexModel, o));
        }
        return list;
    }

    /**
     * The sync is submitted and runs asynchronously in run, so "success" means only that it was
     * submitted. A KDBizException returns its own error code; any other exception is logged and
     * returned as "fail" with its message.
     */
    public ErrorCode syncExecute() {
        try {
            valid();
            // 提交异步任务
            ExecuteCache.remove(requestId);
            ExcuteCacheInfo mCache = new ExcuteCacheInfo();
            // Progress is tracked per organization, so the task count equals the number of
            // requested orgs.
            mCache.setTaskCount(params.getOrgList().size());
            ExecuteCache.save(requestId, mCache);
            ThreadService.execute(this, TaskType.FAF_WORK_TASK, RequestContext.get());
        } catch (KDBizException ex) {
            return ex.getErrorCode();
        } catch (Exception ex) {
            logger.error("psa.indexmodel exec erro", ex);
            return new ErrorCode("fail", ex.getMessage());
        }
        return new ErrorCode("success", "success");
    }

    private void updateTotalTask(TaskStatusEnum taskStatusEnum, String loginfo) {
        // Relies on dynamicObject set by registerTotalTask earlier in run.
        dynamicObject.set("execstatus", taskStatusEnum.getCode());
        dynamicObject.set("endexectime", new Date());
        if (loginfo != null) {
            // The log is capped at 2000 characters, so a 2500-character failure message is stored
            // as its first 2000.
            int len = Math.min(loginfo.length(), 2000);
            dynamicObject.set("loginfo", loginfo.substring(0, len));
        }
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
    }

    private void registerTotalTask() {
        String sourceFormId = "psa_taskmanagement";
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(sourceFormId);
        DynamicObject object = new DynamicObject(dataEntityType);
        // The number comes from the task-management coding rule; an empty result throws, which in
        // run happens after the model has been locked.
        String number = CodeRuleServiceHelper.getNumber(sourceFormId, object, null);
        // 对编码进行处理
        if (StringUtils.isEmpty(number)) {
            throw new TaskExecuteException(ResManager.loadKDString("生成任务时找不到有效的编号规则，请检查任务管理模块的编号规则配置。", "RegisterTaskManagementExecutor_0", "fi-psa-business", new Object[0]));
        }
        dynamicObject = object;
        dynamicObject.set("requestid", requestId);
        // taskid is filled only for automatic execution; manual runs carry just requestid.
        if (TaskExecTypeEnum.AUTO.getCode().equals(params.getTaskExecType())) {
            dynamicObject.set("taskid", requestId);
        }
        dynamicObject.set("requestid", requestId);
        // 任务编号
        dynamicObject.set("billno", number);
        dynamicObject.set("billstatus", "C");
        // 任务类型
        dynamicObject.set("tasktype", TaskTypeEnum.SYNC.getCode());
        // 指标模型
        dynamicObject.set("indexmodelid", params.getPkvalue());
        // 任务创建人
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // 任务创建时间
        dynamicObject.set("createtime", new Date());
        // 执行时间
        dynamicObject.set("startexectime", new Date());
        // 进度
        dynamicObject.set("progress", "0%");
        // 执行状态
        dynamicObject.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
        // 执行类型
        dynamicObject.set("exectype", params.getTaskExecType());
        // 取数量
        dynamicObject.set("fetchcount", 0);
        if (params.getOrgText() != null) {
            // orgtext is capped at 250 characters and orgtext_tag at 65000, so a 300-character org
            // text is cut to 250 in the first but kept whole in the second.
            int len = Math.min(params.getOrgText().length(), 250);
            dynamicObject.set("orgtext", params.getOrgText().substring(0, len));
            len = Math.min(params.getOrgText().length(), 65000);
            dynamicObject.set("orgtext_tag", params.getOrgText().substring(0, len));
        }
        if (params.getPeriodText() != null) {
            // Period text is capped at 2000 characters.
            int len = Math.min(params.getPeriodText().length(), 2000);
            dynamicObject.set("periodtext", params.getPeriodText().substring(0, len));
        }
        dynamicObject.set("startdate", params.getStartDate());
        // 结束日期取前一天
        dynamicObject.set("enddate", DateUtil.getNextDay(params.getEndDate(), -1));
        // Inserts the new record here; updateTotalTask later updates the same object.
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

}
