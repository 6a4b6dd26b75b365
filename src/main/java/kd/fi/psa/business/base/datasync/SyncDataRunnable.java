/*
 * Runs one data-sync request for an analysis model. It takes a distributed lock, deletes the
 * model's existing data, and runs one extraction job per schema, with at most seven jobs at once.
 * When every job has finished, it runs a summary job. Each schema and the summary are numbered
 * subtasks that the task-instance service sees as to-do, then processing when a job is committed,
 * then succeeded or failed. Callers set the schemas, the org and period or a DataExtractingDTO,
 * and the callback before run. dataExtDTO must always be set, because isRegisterTask and
 * onFailMessage read that field directly.
 */
package kd.fi.psa.business.base.datasync;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.fi.psa.business.base.datasync.exec.AlgoXExecutor;
import kd.fi.psa.business.base.datasync.exec.AlgoXSummaryExecutor;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.mservice.SubTask;
import kd.fi.psa.business.base.datasync.mservice.TaskArrangeServiceHelper;
import kd.fi.psa.business.base.datasync.mservice.TaskInstParams;
import kd.fi.psa.business.base.datasync.mservice.TaskInstServiceHelper;
import kd.fi.psa.common.base.bservice.lock.LockException;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;

/**
 * A Runnable meant to be run once per request. Its fields are shared with the AlgoX callbacks,
 * which fire on other threads while run is still looping.
 */
public class SyncDataRunnable implements Runnable {
    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);

    private static final String FI_PSA_BUSINESS = "fi-psa-business";

    /**
     * 同时执行的取数作业数上限
     */
    private static final int MAX_THREAD = 7;
    /**
     * A fair semaphore that caps concurrent jobs. Each committed job holds one permit until its
     * callback releases it. When run then acquires all seven permits, that succeeds only once
     * every outstanding job has called back.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);

    /**
     * Sent with every task-instance update, so all subtask reports land on the same request.
     */
    private final Long requestId;
    private final DataSyncModel model;
    /**
     * Holds the extraction subtasks in schema order, indexed 1 to n. The summary subtask takes
     * index n+1.
     */
    private final Queue<SubTask> syncTaskQueue = new ConcurrentLinkedQueue<>();
    private SubTask summaryTask;

    /**
     * 取数任务是否失败
     */
    private volatile boolean haveFailSyncTask;

    private Long org;
    private Long period;
    private SyncDataCallBack callBack;

    /**
     * Becomes true once any schema yields at least one job session. Without such a job, exeSummary
     * skips the summary job and reports "no data".
     */
    private boolean haveSyncDataJob = false;
    /**
     * Zero means the subtasks are not registered yet. After registration it holds the schema count
     * plus one for the summary.
     */
    private int taskCount = 0;
    private DynamicObject[] schemaDynamics;
    private DataExtractingDTO dataExtDTO;
    private ModelDLock lock;

    public SyncDataRunnable(DataSyncModel model, Long requestId) {
        this.model = model;
        this.requestId = requestId;

    }

    public void setSchemaDynamics(DynamicObject[] schemaDynamics) {
        this.schemaDynamics = schemaDynamics;
    }

    /**
     * Registers the subtasks once; the taskCount guard makes repeat calls no-ops. With three
     * schemas, taskCount becomes 4, subtasks 1 to 3 are extraction and 4 is the summary. Does
     * nothing while schemaDynamics is null.
     */
    public void registerTask() {
        if (taskCount > 0 || schemaDynamics == null) {
            return;
        }

        // Set before any pushSubTask call, so every registration reports the final subtask total
        // to the service.
        taskCount = schemaDynamics.length + 1;
        int index = 0;
        for (; index < schemaDynamics.length; index++) {
            DynamicObject schema = schemaDynamics[index];
            String taskname = String.format(ResManager.loadKDString("数据获取-%s", "SyncDataRunnable_0", FI_PSA_BUSINESS, new Object[0]), schema.getString("name"));
            // The result is the service's task info. It is "" when subtasks are not registered and
            // null when registration failed.
            String pushSubTask = pushSubTask(index + 1, taskname);
            SubTask task = new SubTask(index + 1, pushSubTask);
            task.setData(schema);
            syncTaskQueue.add(task);
        }
        String pushSubTask = pushSubTask(taskCount, ResManager.loadKDString("汇总计算", "SyncDataRunnable_1", FI_PSA_BUSINESS, new Object[0]));
        summaryTask = new SubTask(taskCount, pushSubTask);
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    /**
     * Every success and failure path reports through this callback, so it must be set before run.
     */
    public SyncDataCallBack getCallBack() {
        if (callBack == null) {
            throw new KDBizException("call back not is null.");
        }
        return callBack;
    }

    public void setCallBack(SyncDataCallBack callBack) {
        this.callBack = callBack;
    }

    @SuppressWarnings("squid:S1141")
    @Override
    public void run() {

        // The lock is built only once and reused. It is narrowed to the given org and period only
        // when both are set.
        try {
            if (lock == null) {
                lock = model.getDLock(ModelLockType.LOCK_SYNCDATA);
                if (org != null && period != null) {
                    lock.setOrgAndPeriod(Collections.singletonList(org),
                            Collections.singleton(period));
                }
            }
            lock.lock();

        } catch (LockException e) {
            //分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。
            String comment = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。", "SyncDataRunnable_9", FI_PSA_BUSINESS, new Object[0]);
            // The lock conflict is reported as a single subtask, "acquire distributed lock".
            // taskCount is set to 1 so the service sees one subtask in total, and registerTask is
            // never reached.
            taskCount = 1;
            String subtaskInfo = pushSubTask(1, ResManager.loadKDString("获取分布式锁", "SyncDataRunnable_11", FI_PSA_BUSINESS, new Object[0]));
            // onFailMessage recognises this exact message and marks the node pending rather than
            // failed.
            onFailMessage(new SubTask(1, subtaskInfo), comment, null);
            return;
        }
        // Subtasks are registered only after the lock is held, so a locked-out run never publishes
        // schema subtasks.
        registerTask();

        // Tracks the subtask being processed, so an exception thrown in the loop is reported
        // against it.
        SubTask tempPushSubTask = null;
        try {
            /*
             * 1、删除记录
             */
            deleteModelData();

            /*
             * 2、遍历列表
             */
            for (SubTask subTask : syncTaskQueue) {
                // Copies the request context onto the subtask for the code that later runs it.
                subTask.setRegister(isRegisterTask());
                subTask.setRequestId(requestId);
                subTask.setSubTaskCount(taskCount);
                subTask.setOrg(org);
                subTask.setPeriod(period);

                DynamicObject schema = (DynamicObject) subTask.getData();
                tempPushSubTask = subTask;

                /*
                 * 3、创建作业并执行
                 */
                AlgoXExecutor executor = new AlgoXExecutor(model.getDynamic(), getDataExtractingDTO());
                // Builds the AlgoX jobs for this schema. If nothing is committed, no data matched:
                // the subtask succeeds with a "no data" comment and takes no permit.
                executor.exec(schema);

                if (!executor.isCommit()) {
                    releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", FI_PSA_BUSINESS, new Object[0]));
                    getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
                    continue;
                }
                List<JobSession> sessions = executor.getSessions();
                if (sessions.isEmpty()) {
                    releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "No job session was created.");
                    getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);
                    continue;
                }

                // Marks that the summary job must run, even if this is the only schema with data.
                haveSyncDataJob = true;
                // Blocks while seven jobs are in flight. After waking, it checks the failure flag.
                // A failed job's callback has already unlocked and reported, so the loop simply
                // stops launching jobs.
                semaphore.acquire();
                if (haveFailSyncTask) {
                    return;
                }

                // A single session is committed asynchronously with a one-day limit. The returned
                // job id moves the subtask to processing.
                if (sessions.size() == 1) {
                    JobSession jobSession = sessions.get(0);
                    /*
                     * 4、作业提交并挂载回调
                     */
                    commitSubTask(subTask, jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
                        @Override
                        public void onFinished() {

                            try {
                                releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "");
                                getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);

                            } finally {
                                // Released in finally, so a reporting error cannot leave a permit
                                // held and hang the final wait in run.
                                semaphore.release();
                            }
                        }

                        @Override
                        public void onFailed(Exception e) {
                            try {
                                // Set before reporting, so the loop and exeSummary stop even if
                                // reporting throws.
                                haveFailSyncTask = true;
                                // Replaces the engine's numeric-conversion error with a readable
                                // message. The message names the schema by number followed by name
                                // and says that a text field in its measure mapping cannot become
                                // a number.
                                if (e.getCause() != null && StringUtils.isNotBlank(e.getCause().getMessage())
                                        && e.getCause().getMessage()
                                        .contains("TEMPPORARY BigDecimalType dataFormatException")
                                        && subTask.getData() instanceof DynamicObject) {
                                    DynamicObject schema = (DynamicObject) subTask.getData();
                                    //“%s”的度量映射中，存在无法转换为数值的文本类型字段。
                                    e = new KDBizException(String.format(ResManager.loadKDString("“%s”的度量映射中，存在无法转换为数值的文本类型字段。", "SyncDataRunnable_12", FI_PSA_BUSINESS, new Object[0]),
                                            schema.getString("number") + schema.getString("name")));
                                }
                                onFailMessage(subTask, ResManager.loadKDString("执行取数任务失败", "SyncDataRunnable_3", FI_PSA_BUSINESS, new Object[0]), e);
                            } finally {
                                semaphore.release();
                            }
                        }
                    }));
                    continue;
                }

                // Several sessions go to a SyncDataTaskRunnable on the thread service, whose
                // callback returns the permit held for this schema.
                logger.info("faf-sync-data: session size, {}", sessions.size());
                SyncDataTaskRunnable runnable = getSyncDataTaskRunnable(subTask, sessions);
                ThreadService.execute(runnable, TaskType.FAF_WORK_TASK, RequestContext.get());
            }

            // 等待任务执行完成
            semaphore.acquire(MAX_THREAD);

        } catch (Exception e) {
            // If the failure came before any subtask was picked, for example in deleteModelData,
            // the first queued subtask takes the blame. On an empty queue it stays null, and
            // release and node reporting are skipped.
            if (tempPushSubTask == null) {
                tempPushSubTask = syncTaskQueue.poll();
            }
            onFailMessage(tempPushSubTask, ResManager.loadKDString("创建取数任务失败", "SyncDataRunnable_4", FI_PSA_BUSINESS, new Object[0]), e);
            return;
        }

        // 执行汇总任务
        try {
            // Reached only after all permits are back, that is, after every extraction job has
            // called back.
            exeSummary();
        } catch (Exception e) {
            onFailMessage(summaryTask, ResManager.loadKDString("创建汇总任务失败", "SyncDataRunnable_5", FI_PSA_BUSINESS, new Object[0]), e);
        }
    }

    private void registerDateTask() {
    }

    /**
     * Wraps multi-session jobs with the same success and failure handling as the single-session
     * path. Each callback releases exactly one permit.
     */
    public SyncDataTaskRunnable getSyncDataTaskRunnable(SubTask subTask, List<JobSession> sessions) {
        SyncDataTaskRunnable runnable = new SyncDataTaskRunnable(subTask, sessions);
        runnable.setCallBack(new AlgoXCallBack() {
            @Override
            public void onFinished() {
                try {
                    releaseSubTask(subTask, SubTaskStatusEnum.SUCCEED, "");
                    getCallBack().syncFinished((DynamicObject) subTask.getData(), org, period);

                } finally {
                    semaphore.release();
                }
            }

            @Override
            public void onFailed(Exception e) {
                try {
                    haveFailSyncTask = true;
                    if (e.getCause() != null && StringUtils.isNotBlank(e.getCause().getMessage())
                            && e.getCause().getMessage()
                            .contains("TEMPPORARY BigDecimalType dataFormatException")
                            && subTask.getData() instanceof DynamicObject) {
                        DynamicObject schema = (DynamicObject) subTask.getData();
                        //“%s”的度量映射中，存在无法转换为数值的文本类型字段。
                        e = new KDBizException(String.format(ResManager.loadKDString("“%s”的度量映射中，存在无法转换为数值的文本类型字段。", "SyncDataRunnable_12", FI_PSA_BUSINESS, new Object[0]),
                                schema.getString("number") + schema.getString("name")));
                    }
                    onFailMessage(subTask, ResManager.loadKDString("执行取数任务失败", "SyncDataRunnable_3", FI_PSA_BUSINESS, new Object[0]), e);
                } finally {
                    semaphore.release();
                }
            }
        });
        return runnable;
    }

    /**
     * If an extraction failed, this only unlocks, since the failure was already reported. If no
     * job ran, the summary succeeds as "no data". Otherwise the summary job is committed and
     * finishes in its callback.
     */
    public void exeSummary() {
        if (haveFailSyncTask) {
            unlock();
            return;
        }

        if (!haveSyncDataJob) {
            unlock();
            releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED, ResManager.loadKDString("没有满足条件的数据", "SyncDataRunnable_2", FI_PSA_BUSINESS, new Object[0]));
            getCallBack().sumFinished(org, period);
            return;
        }

        AlgoXSummaryExecutor executor = new AlgoXSummaryExecutor(model.getDynamic(), getDataSyncParams());
        JobSession jobSession = executor.exec();
        // A missing session counts as a failure to create the summary, which also unlocks through
        // onFailMessage.
        if (jobSession == null) {
            onFailMessage(summaryTask, ResManager.loadKDString("创建汇总任务失败", "SyncDataRunnable_5", FI_PSA_BUSINESS, new Object[0]), null);
            return;
        }
        commitSubTask(summaryTask, jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
            @Override
            public void onFinished() {
                // Unlocks before releasing. An empty comment on the summary makes releaseSubTask
                // compute the fetch count from the model.
                unlock();
                releaseSubTask(summaryTask, SubTaskStatusEnum.SUCCEED, "");
                afterExecuteUnLock();
                getCallBack().sumFinished(org, period);
            }

            @Override
            public void onFailed(Exception e) {
                onFailMessage(summaryTask, ResManager.loadKDString("执行汇总任务失败", "SyncDataRunnable_8", FI_PSA_BUSINESS, new Object[0]), e);
            }
        }));
    }

    private void afterExecuteUnLock() {

    }

    /**
     * Clears the data this sync will rewrite, by the sync params. A model whose isCK flag is set
     * rejects the date time type.
     */
    private void deleteModelData() {
        DataSyncParams syncParams = getDataSyncParams();

        if (model.isCK()) {
            if (TimeTypeEnum.DATE.getCode().equals(syncParams.getTimeType())) {
                throw new KDBizException("not support date dimension by ClickHouse.");
            }
            model.deleteData(syncParams);

        } else {
            model.deleteData(syncParams);
        }
    }

    /**
     * When both org and period are set, builds a period-type DTO for just that org and period.
     * Otherwise it uses the configured dataExtDTO.
     */
    private DataExtractingDTO getDataExtractingDTO() {
        if (org != null && period != null) {
            return new DataExtractingDTO(Collections.singleton(org), TimeTypeEnum.PERIOD.getCode(), null, null, model.getPeriodEntitynumber(), Collections.singleton(period), model.getOrgNumber(), model.getPeriodNumber());
        }
        return dataExtDTO;
    }

    public void setDataExtractingDTO(DataExtractingDTO dataExtDTO) {
        this.dataExtDTO = dataExtDTO;
    }

    /**
     * The time type always comes from dataExtDTO. Period mode uses the orgs and periods that the
     * extraction reads; any other mode copies the DTO's org set and date range.
     */
    private DataSyncParams getDataSyncParams() {
        DataSyncParams params = new DataSyncParams();
        if (TimeTypeEnum.PERIOD.getCode().equals(dataExtDTO.getTimeType())) {
            DataExtractingDTO extDTO = getDataExtractingDTO();
            params.getOrgIdSet().addAll(extDTO.getOrgIdSet());
            params.getPeriodIdSet().addAll(extDTO.getPeriodIdSet());
            params.setTimeType(TimeTypeEnum.PERIOD.getCode());

        } else {
            params.setOrgIdSet(dataExtDTO.getOrgIdSet());
            params.setTimeType(dataExtDTO.getTimeType());
            params.setStartDate(dataExtDTO.getStartDate());
            params.setEndDate(dataExtDTO.getEndDate());
        }
        return params;
    }

    /**
     * When false, pushSubTask returns "" and commitSubTask and releaseSubTask do nothing.
     */
    private boolean isRegisterTask() {
        return dataExtDTO.isRegisterTask();
    }

    private void unlock() {
        if (lock != null) {
            lock.unlock();
        }
    }

    @SuppressWarnings("squid:S1192")
    private void onFailMessage(SubTask subTask, String message, Exception e) {
        // Unlocks first, so a failure in any stage frees the model for the next sync.
        unlock();

        StringBuilder sb = new StringBuilder(message);
        if (e != null) {
            logger.error("faf-sync-data: onFailMessage", e);

            // The cause's message wins over the outer message when there is a cause. Example: base
            // message M with a cause saying X gives M + "：" + X + "。".
            String errMessage = e.getMessage();
            if (e.getCause() != null) {
                errMessage = e.getCause().getMessage();
            }

            // Replaces a temp_file_limit error with a message saying the data exceeded disk space.
            if (errMessage != null && errMessage.contains("temp_file_limit")) {
                errMessage = ResManager.loadKDString("获取的数据量超出磁盘空间，请修改取数条件重新取数或联系系统管理员。", "SyncDataRunnable_10", FI_PSA_BUSINESS, new Object[0]);
            }

            // A KDException cause always keeps its own message, even over the disk-space
            // replacement, because this check runs after it.
            if (e.getCause() instanceof KDException) {
                errMessage = e.getCause().getMessage();
            }
            sb.append("：").append(errMessage);
        }

        // Adds a Chinese full stop unless the text already ends with one.
        if (!sb.toString().endsWith("。")) {
            sb.append("。");
        }

        String collectMessage = sb.toString();
        releaseSubTask(subTask, SubTaskStatusEnum.FAILED, collectMessage);

        // Nodes with a log id are also reported to task arrangement. A lock conflict sets the node
        // pending; anything else fails it, prefixed with the subtask info without quotes.
        if (dataExtDTO.getNodeLogId() != null && subTask != null) {
            if (ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。", "SyncDataRunnable_9", FI_PSA_BUSINESS, new Object[0]).equals(message)) {
                TaskArrangeServiceHelper.taskPending(dataExtDTO.getNodeLogId(), collectMessage);
            } else {
                TaskArrangeServiceHelper.taskFail(dataExtDTO.getNodeLogId(), requestId,
                        StringUtils.isNotEmpty(subTask.getTaskInfo()) ? subTask.getTaskInfo().replace("\"", "") + ": " + collectMessage : collectMessage, false);
            }
        }
        // Called last, so the callback sees the same message the subtask was released with.
        getCallBack().onFail(org, period, collectMessage);
    }


    /**
     * Registers a to-do subtask with the task-instance service. Errors are logged and swallowed,
     * so the sync continues without registration, and the method then returns null.
     */
    private String pushSubTask(int subTaskIndex, String subtaskname) {

        if (!isRegisterTask()) {
            return "";
        }

        try {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", taskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);
            params.put("taskExecType", dataExtDTO.getTaskExecType());

            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTaskIndex);
            map.put("subTaskName", subtaskname);
            map.put("subTaskStatus", SubTaskStatusEnum.TODO.getCode());
            List<Map<String, Object>> mapList = Collections.singletonList(map);
            params.put("subTaskInfos", mapList);

            GenericServiceResult<String> result = TaskInstServiceHelper.update(params);
            if (result.getSuccess()) {
                return result.getData();
            }
            if (logger.isInfoEnabled()) {
                logger.info("faf-sync-data:pushSubTask fail: {} ", result.getMessage());
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:pushSubTask Exception:", ex);
            // ignore ex
        }
        return null;
    }

    /**
     * Moves a subtask to processing and records its AlgoX job id. Failures are only logged.
     */
    public void commitSubTask(SubTask pushSubTask, String jobId) {
        if (!isRegisterTask()) {
            return;
        }

        try {
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", taskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);

            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", pushSubTask.getIndex());
            map.put("subTaskStatus", SubTaskStatusEnum.PROCESSING.getCode());
            map.put("jobId", jobId);

            params.put("subTaskInfos", Collections.singletonList(map));

            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask fail:{}", result.getMessage());
                }
            } else {
                Object data = result.getData();
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:commitSubTask success: {}", data);
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:commitSubTask Exception:", ex);
            // ignore ex
        }
    }

    /**
     * Records a subtask's final status and comment. A null subtask is ignored. fetchCount stays 0
     * unless the summary succeeds with an empty comment, which triggers calcFetchCount on the
     * model.
     */
    private void releaseSubTask(SubTask subTask, SubTaskStatusEnum subTaskStatus, String subTaskComment) {

        if (!isRegisterTask()) {
            return;
        }

        try {
            if (subTask == null) {
                return;
            }

            int fetchCount = 0;
            if (SubTaskStatusEnum.SUCCEED == subTaskStatus && subTask == summaryTask && StringUtils.isEmpty(subTaskComment)) {
                fetchCount = model.calcFetchCount(getDataSyncParams());
            }

            TaskInstParams params = new TaskInstParams();
            params.put("fetchCount", fetchCount);
            params.put("subTaskCount", taskCount);
            params.put("requestId", requestId);
            params.put("orgId", org);
            params.put("periodId", period);

            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTask.getIndex());
            map.put("subTaskStatus", subTaskStatus.getCode());
            map.put("subTaskComment", subTaskComment);
            params.put("subTaskInfos", Collections.singletonList(map));

            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);
            if (!result.getSuccess()) {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:releaseSubTask fail: {}", result.getMessage());
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("faf-sync-data:releaseSubTask success: {}", result.getData());
                }
            }
        } catch (Exception ex) {
            logger.error("faf-sync-data:releaseSubTask Exception:", ex);
            // ignore ex
        }
    }

}
