/*
 * Builds a full-summary AlgoX job for a model. It chooses the executor variant from the model,
 * then creates sessions until one batch reports work and returns that session, or null if none
 * does.
 */
package kd.fi.psa.business.base.datasync.exec;

import kd.bos.algox.AlgoX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.business.base.datasync.exec.data.DataExecSummary;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;

/**
 * 全量数据汇总
 */
public class AlgoXSummaryExecutor {

    private final DataExecSummary dataExecSummary;

    public AlgoXSummaryExecutor(DynamicObject model, DataSyncParams params) {
        this.dataExecSummary = new DataExecSummary(model, params);
    }

    public JobSession exec() {
        Exec<JobSession, Boolean> exec = getExec();
        while (exec.hasNext()) {
            JobSession jobSession = this.generatorSession();
            Boolean execked = exec.exec(jobSession);
            if (execked) {
                return jobSession;
            }
        }

        return null;
    }

    /**
     * Models flagged isCK get the CK variant; all others use the standard executor.
     */
    private Exec<JobSession, Boolean> getExec() {
        if (this.dataExecSummary.getModel().isCK()) {
            return new AlgoxSummaryExecCK(this.dataExecSummary);
        }
        return new AlgoxSummaryExec(this.dataExecSummary);
    }

    private JobSession generatorSession() {
        return AlgoX.createSession("psa_" + AlgoXSummaryExecutor.class.getSimpleName(), ResManager.loadKDString("财务分析基础服务-汇总", "AlgoXSummaryExecutor_0", "fi-psa-business", new Object[0]));
    }


}
