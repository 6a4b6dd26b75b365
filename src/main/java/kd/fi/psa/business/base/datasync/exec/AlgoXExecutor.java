/*
 * Turns one data-sync model and an extraction request into a set of AlgoX job sessions, one schema
 * at a time. The constructor copies organisations, periods, time range and the request itself into
 * shared parameters. Each exec call picks a schema-specific executor from the schema's data
 * source, or falls back to the generic SQL-based executor. Sessions that produced a dataset are
 * appended to one list that grows across exec calls, and commit records whether any were kept.
 * getSessions hands out that list itself.
 */
package kd.fi.psa.business.base.datasync.exec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.impl.BcmSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.BcmSyncSchemaExec;
import kd.fi.psa.business.base.datasync.exec.impl.GenericSchemaExec;
import kd.fi.psa.business.base.datasync.exec.impl.GlBalanceSchemaExec;
import kd.fi.psa.business.base.datasync.exec.impl.GlBalanceSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.InvSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.InvSyncSchemaExec;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

public class AlgoXExecutor {

    private static final Log logger = LogFactory.getLog(AlgoXExecutor.class);

    private final DataSyncModel syncModel;

    private final DataSyncParams params;

    private final List<JobSession> sessions;

    /**
     * Becomes true once any exec call keeps a session, and is never reset.
     */
    private boolean commit = false;

    public AlgoXExecutor(DynamicObject model, DataExtractingDTO dto) {
        syncModel = new DataSyncModel(model);

        //执行参数
        params = new DataSyncParams();

        params.setOrgIdSet(dto.getOrgIdSet());
        params.setPeriodIdSet(dto.getPeriodIdSet());

        params.setTimeType(dto.getTimeType());
        params.setStartDate(dto.getStartDate());
        params.setEndDate(dto.getEndDate());

        // The whole request is also stored under this key, so executors can read fields that are
        // not copied above.
        params.getExts().put("DataExtractingDTO", dto);

        params.setPeriodEntityName(syncModel.getPeriodEntitynumber());

        this.sessions = new ArrayList<>();
    }

    public void exec(DynamicObject schemaDynamic) {
        Exec<JobSession, DataSetX> exec = buildExec(schemaDynamic);
        if (exec != null) {
            // Each round gets a fresh session. A session whose exec returns null is dropped, so
            // only sessions holding work are collected.
            while (exec.hasNext()) {
                JobSession jobSession = this.generatorSession();
                DataSetX dataSetX = exec.exec(jobSession);

                if (dataSetX != null) {
                    this.sessions.add(jobSession);
                    this.commit = true;
                }
            }
        } else {
            //根据sql生成自建模型的schema
            GenericSchemaExec genericSchemaExec = new GenericSchemaExec(syncModel, params);
            List<JobSession> jobSessions = genericSchemaExec.exec(schemaDynamic);
            if (jobSessions != null && !jobSessions.isEmpty()) {
                this.sessions.addAll(jobSessions);
                this.commit = true;
            }
        }
    }

    /**
     * Returns null whenever no specialised executor applies: BCM sources with synctype false,
     * general-ledger balance schemas that are null or fail validExecute, and any other source
     * type. exec then routes all of these to the generic path.
     */
    private Exec<JobSession, DataSetX> buildExec(DynamicObject shemaDynamic) {
        DynamicObject datasource = shemaDynamic.getDynamicObject("datasource");
        String datasourceType = datasource.getString("datasource_type");
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(datasourceType);

        switch (dataSourceTypeEnum) {
            case BCM: {
                boolean synctype = datasource.getBoolean("synctype"); //BCM 两种类型，走wizard或者sql
                if (synctype) {
                    return new BcmSyncSchemaExec((BcmSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(shemaDynamic), params);
                }
                break;
            }
            case INV_PERIODBALANCE:
                return new InvSyncSchemaExec((InvSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(shemaDynamic), params);
            case GLBALANCE: {
                GlBalanceSyncSchema syncSchema = (GlBalanceSyncSchema) BusinessDynamicObjectFactory.createDataSyncSchema(shemaDynamic);
                if (syncSchema != null && syncSchema.validExecute()) {
                    return new GlBalanceSchemaExec(syncSchema, params);
                }
                break;
            }
            default:
                break;
        }

        return null;
    }

    /**
     * Every session gets the same name and the same localised description.
     */
    private JobSession generatorSession() {
        return AlgoX.createSession("psa_AlgoXExecutor", ResManager.loadKDString("智能经营分析数据同步", "AlgoXExecutor_0", "fi-psa-business", new Object[0]));
    }

    public boolean isCommit() {
        return commit;
    }

    public List<JobSession> getSessions() {
        return sessions;
    }
}
