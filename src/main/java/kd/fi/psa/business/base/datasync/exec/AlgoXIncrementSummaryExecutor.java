/*
 * Builds an incremental summary job over a model's increment merge inputs. It can submit that job
 * in the background while a model lock is held, releasing the lock when the job ends either way.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.util.concurrent.TimeUnit;

import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataExecSummary;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.common.base.bservice.lock.ModelDLock;

/**
 * 增量数据汇总
 */
public class AlgoXIncrementSummaryExecutor {

    protected static final Log logger = LogFactory.getLog(AlgoXIncrementSummaryExecutor.class);

    private final DataExecSummary dataExecSummary;

    public AlgoXIncrementSummaryExecutor(DynamicObject model, DataSyncParams params) {
        this.dataExecSummary = new DataExecSummary(model, params);
    }

    /**
     * Creates sessions until a batch reports work and returns that session. Returns null when
     * there are no merge inputs.
     */
    public JobSession exec() {
        AlgoxIncrementSummaryExec exec = new AlgoxIncrementSummaryExec(this.dataExecSummary);
        while (exec.hasNext()) {
            JobSession jobSession = this.generatorSession();
            Boolean execked = exec.exec(jobSession);
            if (execked) {
                return jobSession;
            }
        }

        return null;
    }

    public void asyncCommit(ModelDLock dLock) {
        try {
            // The job may run for up to one day. The lock, which may be null, is released on both
            // success and failure.
            exec().asyncCommit(1, TimeUnit.DAYS, new AlgoXCallBack() {
                @Override
                public void onFinished() {
                    if (dLock != null) {
                        dLock.unlock();
                    }
                }

                @Override
                public void onFailed(Exception e) {
                    logger.error(e);
                    if (dLock != null) {
                        dLock.unlock();
                    }
                }
            });
        } catch (Exception ex) {
            logger.error(ex);
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    private JobSession generatorSession() {
        return AlgoX.createSession("psa_" + AlgoXIncrementSummaryExecutor.class.getSimpleName(), "psa_" + AlgoXIncrementSummaryExecutor.class.getSimpleName());
    }
}
