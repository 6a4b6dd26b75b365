/*
 * Runs the inventory sync as a chain of dataset transforms. Measure values are first computed for
 * the requested period, and rows without a positive id are dropped before transfers map source
 * fields to target fields. Condition mapping runs only when it is configured, fields of transfer
 * type A are then removed, and the resulting dataset is written to detail and returned.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Input;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncCondition;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.business.base.datasync.exec.func.InvMeasureValueMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.SyncConditionMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.SyncMapFunction;
import kd.fi.psa.common.base.common.FAFUtils;

public class InvSyncSchemaExec extends SyncSchemaExec<InvSyncSchema> {

    private static final Log logger = LogFactory.getLog(InvSyncSchemaExec.class);

    public InvSyncSchemaExec(InvSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);

        logger.info("[faf] inv sync exec ");
        Set<String> sourceMeasures = this.schema.getSourceMeasures();

        // Built on the input row meta with the source measure set, the requested period id and the
        // period integer.
        DataSetX dsX = dataSetX.map(new InvMeasureValueMapFunction(dataSetX.getRowMeta(), sourceMeasures, this.params.getPeriodId(), this.params.getPeriodInteger()));

        List<DataSyncTransfer> dataTransfers = this.schema.getDataTransfers();

        // 只保留id大于0的明细行数据
        DataSetX dsxOut = dsX.filter("id > 0").map(new SyncMapFunction(dsX.getRowMeta(), dataTransfers));

        // 取值来源为条件 逻辑处理
        DataSyncCondition dataSyncCondition = this.schema.getDataSyncCondition();
        if (dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }

        // Type-A transfer fields are removed after the condition step, each name once; with none,
        // the dataset is left unchanged.
        String[] virDims = dataTransfers.stream().filter(x -> "A".equals(x.getTransferType()))
                .map(DataSyncTransfer::getFieldName).distinct().toArray(String[]::new);
        if (virDims.length > 0) {
            dsxOut = dsxOut.removeFields(virDims);
        }

        // Detail output uses the same dataset that is returned after the cast.
        outToDetail(dsxOut);

        return FAFUtils.cast(dsxOut);
    }
}
