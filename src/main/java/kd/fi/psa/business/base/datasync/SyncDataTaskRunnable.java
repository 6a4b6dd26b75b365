/*
 * Runs a list of AlgoX job sessions one after another and reports the overall outcome to an outer
 * callback. Each session is submitted asynchronously, and a one-permit semaphore makes the loop
 * wait for the previous job's callback to release the permit before the next submit, so only one
 * job runs at a time. The inner callbacks release the permit and, on failure, set a shared flag
 * and forward the error. For a registered sub-task, the job id of the first session is recorded
 * with the task service. setCallBack must be called before run.
 */
package kd.fi.psa.business.base.datasync;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.GenericServiceResult;
import kd.fi.psa.business.base.datasync.mservice.SubTask;
import kd.fi.psa.business.base.datasync.mservice.TaskInstParams;
import kd.fi.psa.business.base.datasync.mservice.TaskInstServiceHelper;
import kd.fi.psa.common.base.management.enums.SubTaskStatusEnum;

public class SyncDataTaskRunnable implements Runnable {

    private static final Log logger = LogFactory.getLog(SyncDataTaskRunnable.class);

    /**
     * 一个子任务里，同一时间只允许有x个数据同步任务在跑
     */
    private final static int MAX_THREAD = 1;

    /**
     * Fair semaphore with MAX_THREAD permits. Each submit takes one permit and the job's callback
     * gives it back, so with one permit the submits are strictly serial.
     */
    private final Semaphore semaphore = new Semaphore(MAX_THREAD, true);

    private final SubTask subTask;

    private final List<JobSession> sessions;

    private AlgoXCallBack callBack;

    /**
     * Job callback threads write this flag and the submit loop reads it, hence volatile. Once it
     * is true the loop submits nothing further.
     */
    private volatile boolean haveFailSyncTask = false;

    public SyncDataTaskRunnable(SubTask subTask, List<JobSession> sessions) {
        this.subTask = subTask;
        this.sessions = sessions;
    }

    /**
     * Throws instead of returning null, so run and the job callbacks fail loudly if setCallBack
     * was never called.
     */
    public AlgoXCallBack getCallBack() {
        if (callBack == null) {
            throw new KDBizException("call back not is null.");
        }
        return callBack;
    }

    public void setCallBack(AlgoXCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < sessions.size(); i++) {
                semaphore.acquire();
                if (haveFailSyncTask) {
                    // Returning here skips onFinished, because the failing job's callback has
                    // already passed the error to the outer callback.
                    return;
                }

                JobSession jobSession = sessions.get(i);
                String jobId = jobSession.asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
                    @Override
                    public void onFinished() {
                        semaphore.release();
                    }

                    @Override
                    public void onFailed(Exception e) {
                        try {
                            haveFailSyncTask = true;
                            getCallBack().onFailed(e);
                        } finally {
                            semaphore.release();
                        }
                    }
                });

                // Only the first session's job id is recorded, and only for registered sub-tasks.
                if (i == 0 && subTask.isRegister()) {
                    //提交子任务
                    commitSubTask(jobId);
                }
            }

            // Taking every permit blocks until the last submitted job's callback has released its
            // permit, so this returns only after all jobs have ended.
            semaphore.acquire(MAX_THREAD);
            if (haveFailSyncTask) {
                return;
            }
        } catch (Exception e) {
            // Covers an interrupted acquire as well as a failed submit.
            getCallBack().onFailed(e);
            return;
        }

        getCallBack().onFinished();
    }


    private void commitSubTask(String jobId) {
        try {
            //提交子任务
            TaskInstParams params = new TaskInstParams();
            params.put("subTaskCount", subTask.getSubTaskCount());
            params.put("requestId", subTask.getRequestId());
            params.put("orgId", subTask.getOrg());
            params.put("periodId", subTask.getPeriod());

            //子任务详情
            Map<String, Object> map = new HashMap<>();
            map.put("subTaskIndex", subTask.getIndex());
            map.put("subTaskStatus", SubTaskStatusEnum.PROCESSING.getCode());
            map.put("jobId", jobId);
            params.put("subTaskInfos", Collections.singletonList(map));
            GenericServiceResult<?> result = TaskInstServiceHelper.update(params);

            // A failed update or an exception is only logged. It never stops the jobs already
            // submitted.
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
        }
    }
}
