/*
 * Runs data collection for one analysis model. The constructor finds the model's enabled sync
 * schemas and a thread limit, valid checks the setup and the run parameters, and sync records a
 * task and then starts one worker per organization and period pair, or a single worker for a date
 * range. Workers run in a thread pool, and a fair semaphore caps how many run at once. Worker
 * callbacks release permits, record failures in shared state and call an optional post-processing
 * class named on the model. Once all workers end, runSync writes the final status to the task
 * record, the distributed cache and, when a node log id is set, the task arrangement service.
 */
package kd.fi.psa.business.base.datasync;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.extend.IAfterAnalysisData;
import kd.fi.psa.business.base.datasync.mservice.TaskArrangeServiceHelper;
import kd.fi.psa.business.base.datasync.mservice.TaskInstParams;
import kd.fi.psa.business.base.datasync.mservice.TaskInstServiceHelper;
import kd.fi.psa.business.base.datasync.util.FAFDataSyncUtil;
import kd.fi.psa.business.base.system.DimhashMarkUpgrade;
import kd.fi.psa.business.base.system.ModelMarkEnum;
import kd.fi.psa.business.base.system.ModelMarks;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.cache.DistributeCache;
import kd.fi.psa.common.base.cache.IDataCacheModule;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskExecTypeEnum;
import kd.fi.psa.common.base.management.enums.TaskResultCodeEnum;
import kd.fi.psa.common.base.management.enums.TaskStatusEnum;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;
import kd.fi.psa.common.base.management.exception.TaskExecuteException;
import kd.fi.psa.common.base.mservice.AppParamServiceHelper;
import kd.fi.psa.common.base.olap.KdOlapServerHelper;
import kd.fi.psa.common.base.util.DateUtil;

import org.jetbrains.annotations.Nullable;

/**
 * @description 数据采集执行器，用于从取数方案中获取数据
 */
public class SyncDataExecutor implements SyncDataExec {

    private static final Log logger = LogFactory.getLog(SyncDataExecutor.class);
    /**
     * Called from a field initializer, so an overriding getCache runs before a subclass's own
     * fields are set and must not depend on them.
     */
    private final DistributeCache cache = getCache();

    protected DistributeCache getCache() {
        return DistributeCache.getCache(IDataCacheModule.FAF);
    }

    /**
     * The task management record written by registerTotalTask; it stays null until then, and
     * updateTotalTask does nothing while it is null.
     */
    private DynamicObject dynamicObject;
    /**
     * Keys the cache messages, the task record and the task manager registration, so all of them
     * refer to the same run.
     */
    private final long requestId;
    private final DataSyncModel model;
    /**
     * Ids of the enabled sync schemas bound to the model; valid rejects the run when this set is
     * empty.
     */
    private final Set<Object> schemaList;
    private final DataExtractingDTO dataExtDTO;
    /**
     * Organizations whose worker reported a failure; workers add to it from pool threads, which is
     * why it is a concurrent set.
     */
    private final Set<Long> errorOrgIds = new ConcurrentHashSet<Long>();
    /**
     * Failure flag for date-range runs, where the single worker has no organization to put in
     * errorOrgIds.
     */
    private final AtomicBoolean fail = new AtomicBoolean(false);
    /**
     * Gathers the failure messages from all workers; a StringBuffer, because onFail may run on
     * several threads at once.
     */
    private final StringBuffer stringBuffer = new StringBuffer();
    /**
     * Holds maxThreadCount permits: each worker takes one before it starts and gives it back when
     * its sums finish or it fails.
     */
    private final Semaphore semaphore;
    private int maxThreadCount = 3;
    private DynamicObject[] schemaDynamics;

    public SyncDataExecutor(Object modelObject, DataExtractingDTO dataExtractingDTO) {
        this.model = BusinessDynamicObjectFactory.createDataSyncModel(modelObject);
        this.dataExtDTO = dataExtractingDTO;
        // Reuses the caller's task id when one is given; otherwise a new global id is generated.
        this.requestId = dataExtractingDTO.getTaskId()==null? DB.genGlobalLongId():dataExtractingDTO.getTaskId();
        initMaxThreadCount();
        // Must come after initMaxThreadCount, because the permit count is read here; the fair flag
        // starts waiting workers in request order.
        this.semaphore = new Semaphore(maxThreadCount, true);
        QFilter qFilter = new QFilter("analysismodel", "=", model.getPkValue()).and("enable", "=", "1");
        // Enabled schemas of this model, reduced to a set of ids.
        schemaList = QueryServiceHelper.query("psa_syncdataschema", "id", qFilter.toArray()).stream()
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Reads the psa app parameter syncdatamaxthreadcount, for example "5" gives five parallel
     * workers; a blank value falls back to 3.
     */
    private void initMaxThreadCount(){
        try{
            AppInfo appInfo = AppMetadataCache.getAppInfo("psa");
            AppCustomParam appCustomParam = new AppCustomParam(appInfo.getId(), Stream.of("syncdatamaxthreadcount").collect(Collectors.toSet()));
            Map<String, String> map = SystemParamServiceHelper.loadAppCustomParameterFromCache(appCustomParam);
            String obj = map.get("syncdatamaxthreadcount");
            if (StringUtils.isNotBlank(obj)) {
                maxThreadCount = Integer.parseInt(obj);
            } else {
                maxThreadCount = 3;
            }
        }catch (Exception ex){
            // Any failure, including a value that is not a number, is logged and the limit falls
            // back to 3 instead of stopping the run.
            logger.error("psa.excepiton.getMaxThreadCount",ex);
            maxThreadCount = 3;
        }
    }

    /**
     * Runs the checks in a fixed order and returns the first failing ErrorCode; only the code
     * "success" lets sync go on.
     */
    @Override
    public ErrorCode valid() {
        if (this.schemaList == null || this.schemaList.isEmpty()) {
            return new ErrorCode("fail_01", ResManager.loadKDString("请按要求配置取数方案。", "SyncDataExecutor_1", "fi-psa-business", new Object[0]));
        }
        try {
            this.model.valid();
        } catch (Exception ex) {
            return new ErrorCode("exception", ex.getMessage());
        }
        //分析模型的期间维度需与运行参数一致
        if(!Objects.equals(model.getPeriodNumber(),dataExtDTO.getPeriodDimNumber())){
            return new ErrorCode("fail_06",ResManager.loadKDString("所选分析模型的模型必要维度“时间/期间”已被修改，请重新选择。","SyncDataExecutor_6", "fi-psa-business", new Object[0]));
        }
        //EPM/BCM类型取数方案校验
        String validateResult = KdOlapServerHelper.validateSyncSchemaInTypeOfEpmOrBcm(model.getDynamic().getLong("id"));
        if (!validateResult.isEmpty()) {
            return new ErrorCode("fail_07", validateResult);
        }
        dataExtDTO.getPeriodIds();
        // The configured maximum number of organizations; a null organization set skips this
        // check.
        int size = AppParamServiceHelper.getSyncDataOrgSize();
        if (dataExtDTO.getOrgIdSet() != null && dataExtDTO.getOrgIdSet().size() > size) {
            return new ErrorCode("fail_09", String.format(ResManager.loadKDString("最多只允许选择%s个组织。", "SyncDataExecutor_13", "fi-psa-business", new Object[0]), size));
        }
        QFilter qFilter = new QFilter("id", "in", schemaList);
        DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("psa_syncdataschema", "id, datasource.datasource_type", new QFilter[]{qFilter});
        String tips = KdOlapServerHelper.checkValidateOlapQuery(this.dataExtDTO,dataSchemeDynColl);
        // OLAP query tips do not stop the run: they are stored in the cache under the request's
        // showView key for the UI, and success is still returned.
        if(kd.bos.util.StringUtils.isNotEmpty(tips)) {
            this.cache.put("IBA|" + this.requestId + "showView", "showView:" + tips);
        }
        return new ErrorCode("success", "success");

    }

    /**
     * The flag only chooses between running the workers in a pool thread (true, returns at once)
     * and running them in the caller's thread (false, blocks until all finish).
     */
    @Override
    public ErrorCode sync(boolean sync) {
        try {
            ErrorCode valid = valid();
            if (!"success".equals(valid.getCode())) {
                return valid;
            }
            // The running-task lock is checked only for models without the DIMHASHV1 mark; runSync
            // adds that mark later.
            Long modelId = (Long) model.getPkValue();
            // 模型未标记维度哈希升级时，校验是否已有执行中的取数任务锁
            ModelMarks modelMarks = new ModelMarks(modelId);
            boolean flag = modelMarks.exists(ModelMarkEnum.DIMHASHV1);
            // A lock that already exists makes the call fail before any task record is created.
            if (!flag){
                ModelDLock modelDLock = ModelDLock.create(model.getDynamic(), ModelLockType.LOCK_SYNCDATA);
                if (modelDLock.existLock()) {
                    String errorMessage = ResManager.loadKDString("分析模型已有执行中的任务，请待任务执行完成后再进行数据获取，您也可前往任务管理平台查看执行中的任务情况。", "SyncDataExecutor_11", "fi-psa-business", new Object[0]);
                    return new ErrorCode("fail", errorMessage);
                }
            }
            //登记总任务
            registerTotalTask();
            //同步数据
            TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
            // Task manager registration only happens for period runs, since it needs organization
            // and period ids.
            if (TimeTypeEnum.PERIOD == timeTypeEnum) {
                List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
                ErrorCode register = registerTask(orgIdList, periodIdList);
                if (register != null) { updateTotalTask(TaskStatusEnum.FAILED, register.getMessage()); return register; }
            }
            //数据采集任务
            startSync(sync);
            return new ErrorCode("success", "success");
        } catch (Exception e) {
            // If the exception happened before registerTotalTask stored the record,
            // updateTotalTask returns without doing anything.
            String message = ExceptionUtils.getExceptionStackTraceMessage(e);
            updateTotalTask(TaskStatusEnum.FAILED, message);
            logger.error("sync error", e);
            String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s", "SyncDataExecutor_10", "fi-psa-business",
                    new Object[0]), e.getMessage());
            return new ErrorCode("fail", errorMessage);
        }
    }

    /**
     * startSync(true) hands runSync to a one-off pool task; startSync(false) runs it in this
     * thread.
     */
    private void startSync(boolean sync) {
        if (sync) {
            ThreadPools.executeOnce("queryData", this::runSync);
        } else {
            runSync();
        }
    }

    /**
     * Drives all workers and waits for them, then writes the outcome; any exception marks the
     * total task failed and puts an error message in the cache.
     */
    public void runSync() {
        Long modelId = (Long) model.getPkValue();
        try {
            ModelMarks modelMarks = new ModelMarks(modelId);
            // Adds the dimension-hash mark with its upgrade action only if the model does not
            // already carry it.
            modelMarks.addIfAbsent(ModelMarkEnum.DIMHASHV1, new DimhashMarkUpgrade());
            TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
            if (timeTypeEnum == TimeTypeEnum.DATE) {
                execSyncDataByDateTime();
            } else {
                List<Long> orgIdList = new ArrayList<>(dataExtDTO.getOrgIdSet());
                List<Long> periodIdList = new ArrayList<>(dataExtDTO.getPeriodIdSet());
                // Submits one worker per pair, for example 2 organizations times 3 periods gives 6
                // workers; with 3 permits the fourth submission waits here until one worker
                // releases its permit.
                for (Long org : orgIdList) {
                    for (Long period : periodIdList) {
                        try {
                            semaphore.acquire();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        execSyncData(org, period);
                    }
                }

                // Taking every permit at once blocks until all workers have given theirs back,
                // which is how this method waits for all of them to end.
                try {
                    semaphore.acquire(maxThreadCount);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                // Any failed organization makes the whole task FAILED, and all gathered messages
                // are stored in it as the log.
                if (!errorOrgIds.isEmpty()) {
                    updateTotalTask(TaskStatusEnum.FAILED, stringBuffer.toString());
                    List<String> orgNumbers = QueryServiceHelper.query("bos_org", "number", new QFilter[]{new QFilter("id", "in", errorOrgIds)}).stream().map(x -> x.getString("number")).collect(Collectors.toList());
                    // Counts are per organization: with 5 organizations and 2 of them failing,
                    // this reports 3 successes and 2 failures and lists the numbers of the 2
                    // failed ones.
                    FAFDataSyncUtil.updateCacheSuccessMessage(cache, requestId, String.format(ResManager.loadKDString("成功组织个数：%1$d；失败组织个数：%2$d。（失败组织编号：%3$s）", "SyncDataExecutor_7", "fi-psa-business", new Object[0]), orgIdList.size() - errorOrgIds.size(), errorOrgIds.size(), String.join("、", orgNumbers)), true);
                    if (dataExtDTO.getNodeLogId() != null) {
                        TaskArrangeServiceHelper.taskFail(dataExtDTO.getNodeLogId(), requestId, "", true);
                    }
                } else {
                    // Success is written only when no worker reported an organization failure.
                    updateTotalTask(TaskStatusEnum.SUCCEED, null);
                    if (dataExtDTO.getNodeLogId() != null) {
                        TaskArrangeServiceHelper.taskSuccess(dataExtDTO.getNodeLogId(), requestId, dataExtDTO.getBatchNo());
                    }
                    FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
                }
            }
        } catch (Exception e) {
            String message = ExceptionUtils.getExceptionStackTraceMessage(e);
            updateTotalTask(TaskStatusEnum.FAILED, message);
            logger.error("start sync error", e);
            String errorMessage = String.format(ResManager.loadKDString("取数执行异常：%s", "SyncDataExecutor_10", "fi-psa-business",
                    new Object[0]), e.getMessage());
            FAFDataSyncUtil.updateCacheErrorMessage(cache, requestId, errorMessage);
        }
    }

    /**
     * Returns null when registration is off, when it succeeds, or when the success flag is null;
     * otherwise it returns an ErrorCode that sync passes on to the caller.
     */
    @Nullable
    private ErrorCode registerTask(List<Long> orgIdList, List<Long> periodIdList) {
        if(dataExtDTO.isRegisterTask()) {
            GenericServiceResult<String> register = registerToTaskManager(orgIdList, periodIdList);
            // Only an explicit false counts as a failure; a null success flag is taken as success.
            if (register.getSuccess() != null && !register.getSuccess()) {
                String registerCode = register.getCode();
                TaskResultCodeEnum resultCodeEnum = TaskResultCodeEnum.getEnumByCode(registerCode);
                logger.info("MACC-FAF GenericServiceResult registerCode: " + registerCode + "errorMessage:" + register.getMessage());
                // TO_CONFIRM and CLIENT_ERROR_401 become confirmation codes for the caller, the
                // two error codes are passed through unchanged, and any other code becomes
                // "register fail".
                switch (resultCodeEnum) {
                    case TO_CONFIRM:
                        return new ErrorCode("TO_CONFIRM_YesNo", register.getMessage());
                    case CLIENT_ERROR:
                    case SERVER_ERROR:
                        return new ErrorCode(resultCodeEnum.getCode(), register.getMessage());
                    case CLIENT_ERROR_401:
                        return new ErrorCode("TO_CONFIRM_OK", register.getMessage());
                    default:
                        return new ErrorCode("register fail", register.getMessage());
                }
            } else {
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Sets the status and end time on the record kept in memory and saves it; calls made before
     * registration are ignored.
     */
    private void updateTotalTask(TaskStatusEnum taskStatusEnum, String loginfo) {
        // 总任务尚未登记时无可更新的记录
        if (this.dynamicObject == null) {
            return;
        }
        this.dynamicObject.set("execstatus", taskStatusEnum.getCode());
        this.dynamicObject.set("endexectime", new Date());
        if (loginfo != null) {
            // Cuts the log to 2000 characters, so a 5000-character stack trace keeps only its
            // first 2000.
            int len = Math.min(loginfo.length(), 2000);
            this.dynamicObject.set("loginfo", loginfo.substring(0, len));
        }
        SaveServiceHelper.update(new DynamicObject[]{this.dynamicObject});
    }

    /**
     * Builds and saves the processing record that updateTotalTask later finishes; it must run
     * before any worker starts so their outcome has a record to update.
     */
    private void registerTotalTask() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("psa_taskmanagement");
        // The bill number comes from the code rule of psa_taskmanagement; an empty result means no
        // usable rule and throws.
        String number = CodeRuleServiceHelper.getNumber("psa_taskmanagement", new DynamicObject(EntityMetadataCache.getDataEntityType("psa_taskmanagement")), null);
        if (kd.bos.util.StringUtils.isEmpty(number)) {
            throw new TaskExecuteException(ResManager.loadKDString("生成任务时找不到有效的编号规则，请检查任务管理模块的编号规则配置。", "RegisterTaskManagementExecutor_0", "fi-psa-business", new Object[0]));
        }
        this.dynamicObject = new DynamicObject(dataEntityType);
        this.dynamicObject.set("requestid", this.requestId);
        // The task id is set to the request id only for automatic runs.
        if (TaskExecTypeEnum.AUTO.getCode().equals(dataExtDTO.getTaskExecType())) {
            this.dynamicObject.set("taskid", this.requestId);
        }
        this.dynamicObject.set("requestid", this.requestId);
        this.dynamicObject.set("billno", number);
        this.dynamicObject.set("billstatus", "C");
        this.dynamicObject.set("tasktype", TaskTypeEnum.SYNC.getCode());
        this.dynamicObject.set("anamodel", this.model.getPkValue()+"");
        this.dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        this.dynamicObject.set("createtime", new Date());
        this.dynamicObject.set("startexectime", new Date());
        this.dynamicObject.set("progress", "0%");
        this.dynamicObject.set("execstatus", TaskStatusEnum.PROCESSING.getCode());
        this.dynamicObject.set("exectype", dataExtDTO.getTaskExecType());
        this.dynamicObject.set("businessinfo", this.model.getModeldesigner().getDataBaseType().getText());
        this.dynamicObject.set("businesskey", "sync");
        this.dynamicObject.set("fetchcount", 0);
        // One text is stored twice: up to 250 characters in orgtext and up to 65000 in
        // orgtext_tag.
        if (dataExtDTO.getOrgText() != null) {
            int len = Math.min(dataExtDTO.getOrgText().length(), 250);
            this.dynamicObject.set("orgtext", dataExtDTO.getOrgText().substring(0, len));
            len = Math.min(dataExtDTO.getOrgText().length(), 65000);
            this.dynamicObject.set("orgtext_tag", dataExtDTO.getOrgText().substring(0, len));
        }
        if (dataExtDTO.getPeriodText() != null) {
            int len = Math.min(dataExtDTO.getPeriodText().length(), 2000);
            this.dynamicObject.set("periodtext", dataExtDTO.getPeriodText().substring(0, len));
        }
        this.dynamicObject.set("startdate", dataExtDTO.getStartDate());
        // The stored end date is not the raw end date; it is passed through DateUtil.getNextDay
        // with an offset of -1.
        this.dynamicObject.set("enddate", DateUtil.getNextDay(dataExtDTO.getEndDate(), -1));
        SaveServiceHelper.save(new DynamicObject[]{this.dynamicObject});
    }

    /**
     * Builds the registration parameters for the task manager, including each organization and
     * period pair, and returns its raw result for registerTask to read.
     */
    private GenericServiceResult<String> registerToTaskManager(List<Long> orgIdList, List<Long> periodIdList) {
        TaskInstParams params = new TaskInstParams();
        params.put("requestId", this.requestId);
        params.put("taskExecType", dataExtDTO.getTaskExecType());
        params.put("anaModelId", this.model.getPkValue()+"");
        List<Map<String, ?>> list = new ArrayList<>();
        // One entry for every organization and period pair, for example 2 organizations times 2
        // periods gives 4 maps.
        for (Long org : orgIdList) {
            for (Long period : periodIdList) {
                Map<String, Object> map = new HashMap<>();
                map.put("orgId", org);
                map.put("periodId", period);
                list.add(map);
            }
        }
        params.put("orgPeriodIds", list);

        params.put("businessKey", "sync");
        // Passes on the caller's force flag and period data unchanged.
        params.put("force", dataExtDTO.isForce());
        params.put("periodBaseData", dataExtDTO.getPeriodBaseData());
        params.put("taskType", TaskTypeEnum.SYNC.getCode());
        params.put("creatorId", RequestContext.get().getCurrUserId());
        params.put("businessInfo", this.model.getModeldesigner().getDataBaseType().getText());
        return TaskInstServiceHelper.register(params);
    }

    /**
     * Date-range mode: one worker with no organization or period, then the same wait on every
     * permit as in runSync.
     */
    private void execSyncDataByDateTime() {

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // With a null organization, a failure of this worker sets the fail flag and does not add
        // to errorOrgIds.
        execSyncData(null, null);
        try {
            semaphore.acquire(maxThreadCount);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The gathered messages are saved even on success, where the buffer may be empty.
        TaskStatusEnum taskStatusEnum = fail.get() ? TaskStatusEnum.FAILED : TaskStatusEnum.SUCCEED;
        updateTotalTask(taskStatusEnum, stringBuffer.toString());
        if (!fail.get()) {
            if (dataExtDTO.getNodeLogId() != null) {
                TaskArrangeServiceHelper.taskSuccess(dataExtDTO.getNodeLogId(), requestId, dataExtDTO.getBatchNo());
            }
            FAFDataSyncUtil.updateCacheMessage(cache, requestId, "summarySuccess");
        } else {
            if (dataExtDTO.getNodeLogId() != null) {
                TaskArrangeServiceHelper.taskFail(dataExtDTO.getNodeLogId(), requestId, "", true);
            }
            FAFDataSyncUtil.updateCacheErrorMessage(cache, requestId, stringBuffer.toString());
        }
    }

    /**
     * Creates and submits one worker; the caller must already hold a semaphore permit, which the
     * callbacks below release.
     */
    private void execSyncData(Long org, Long period) {
        SyncDataRunnable runnable = new SyncDataRunnable(model, requestId);
        runnable.setOrg(org);
        runnable.setPeriod(period);
        runnable.setDataExtractingDTO(dataExtDTO);
        runnable.setSchemaDynamics(getSchemaDynamics());

        // 获取分析后处理类名称
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(model.getPkValue(), "psa_analysismodel", "classname");
        String className = analysisModel.getString("classname");
        // Callbacks run on the worker's thread and update state shared with runSync: the
        // semaphore, errorOrgIds, fail and stringBuffer.
        runnable.setCallBack(new SyncDataCallBack() {
            // Schema-level completion notifies the task arrangement service but keeps the permit;
            // the permit is released only in sumFinished or onFail.
            @Override
            public void syncFinished(DynamicObject schema, Long org, Long period) {
                TaskArrangeServiceHelper.subTaskNotify(dataExtDTO.getNodeLogId(), requestId);
                if (!ObjectUtils.isEmpty(className)){
                    try {
                        // 调用分析后处理明细数据
                        synchronized (dataExtDTO) {
                            dataExtDTO.setCurrentOrgId(org).setCurrentPeriodId(period);
                            IAfterAnalysisData afterAnalysisDataImpl = TypesContainer.createInstance(className);
                            afterAnalysisDataImpl.detailDataProcess(model, dataExtDTO);
                        }
                    }catch (Exception e){
                        logger.error("Failed to process after analysis detail data for class: " + className, e);
                    }
                }
            }

            // Summary completion is the normal end of a worker, so the permit is released first,
            // before post-processing.
            @Override
            public void sumFinished(Long org, Long period) {
                // Releasing before the post-processing call means a slow or failing handler does
                // not hold back the next worker or the final wait.
                semaphore.release();
                TaskArrangeServiceHelper.subTaskNotify(dataExtDTO.getNodeLogId(), requestId);
                if (!ObjectUtils.isEmpty(className)){
                    try {
                        // 调用分析后处理汇总数据
                        synchronized (dataExtDTO) {
                            dataExtDTO.setCurrentOrgId(org).setCurrentPeriodId(period);
                            IAfterAnalysisData afterAnalysisDataImpl = TypesContainer.createInstance(className);
                            afterAnalysisDataImpl.sumDataProcess(model, dataExtDTO);
                        }
                    }catch (Exception e){
                        logger.error("Failed to process after analysis sum data for class: " + className, e);
                    }
                }
            }

            // A failure records its message and either the organization or the date-mode flag, and
            // always releases the permit.
            @Override
            public void onFail(Long org, Long period, String message) {
                try {
                    // Messages are appended with no separator, in the order the workers fail.
                    stringBuffer.append(message);
                    if (org != null) {
                        errorOrgIds.add(org);
                    } else {
                        fail.set(true);
                    }
                } finally {
                    // Released in finally, so a worker that fails still returns its permit and the
                    // final acquire in runSync does not block forever.
                    semaphore.release();
                }
            }
        });
        // Each worker runs as a separate one-off pool task, so this method returns before the
        // worker finishes.
        ThreadPools.executeOnce("SyncDataExecutor", runnable);
    }

    public String getRequestId() {
        return this.requestId + "";
    }

    /**
     * Loads the schema records from the cache on first use and then returns the same array, so
     * every worker receives the same instances.
     */
    public DynamicObject[] getSchemaDynamics() {
        if (schemaDynamics == null) {
            MainEntityType schemaEntityType = EntityMetadataCache.getDataEntityType("psa_syncdataschema");
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(schemaList.toArray(), schemaEntityType);
            schemaDynamics = dynamicObjectMap.values().toArray(new DynamicObject[0]);
        }
        return schemaDynamics;
    }

}
