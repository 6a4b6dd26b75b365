/*
 * Builds the pipeline that turns general ledger balance rows into sync output for a
 * GlBalanceSyncSchema. Source rows are left-joined to each flex dimension source and, when
 * configured, to account view fields, then expanded by SyncFlatMapFunction using the transfers and
 * the mapped dimension numbers. An optional condition step follows. After it, fields from type "A"
 * transfers are dropped, and the result is written to detail and returned.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Input;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.algox.FAFJoinLinkFunction;
import kd.fi.psa.business.base.algox.FAFJoinLinkInfo;
import kd.fi.psa.business.base.datasource.dynamic.FlexSourceField;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncCondition;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.business.base.datasync.exec.func.SyncConditionMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.SyncFlatMapFunction;
import kd.fi.psa.common.base.common.FAFUtils;

public class GlBalanceSchemaExec extends SyncSchemaExec<GlBalanceSyncSchema> {
    private static final Log logger = LogFactory.getLog(GlBalanceSchemaExec.class);


    public GlBalanceSchemaExec(GlBalanceSyncSchema schema, DataSyncParams params) {
        super(schema, params);

    }



    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        DataSetX dataSetX = session.fromInput(inputs);

        logger.info("[faf] inv sync exec ");
        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();


        Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();
        // Same flex join as the entity executor: the source number column is matched to the flex
        // input's "hg" column and merged using the left side's row meta.
        for (DataSyncDimension syncDimension : flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();
            OrmInput ormInput = flexField.getOrmInput();
            DataSetX dsxFlex = session.fromInput(ormInput);

            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");

            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
        }

        // Account view fields are joined only when more than one select field is configured; the
        // source account column is matched to the view's id, and id is then removed from the
        // joined result.
        if(schema.getAccountSelectField().size()>1){
            OrmInput accountViewInput = new OrmInput("kd.fi.pa.datasync.GlBalanceSchemaExec.accountView", "bd_accountview", String.join(",", schema.getAccountSelectField()), null);
            DataSetX accountViewDsx = session.fromInput(accountViewInput);
            dataSetX = dataSetX.leftJoin(accountViewDsx).on("account","id").removeFields(new String[]{"id"});
        }


        // Collects the number of each mapped dimension in the schema's dimension map entries;
        // duplicate numbers collapse into one entry in the set.
        Set<String> dimensionNumberSet =schema.getDimensionMapEntry().stream().map(x -> x.getString("dimension.number")).collect(Collectors.toSet());
        // flatMap lets one balance row produce zero, one or several output rows.
        DataSetX dsxOut = dataSetX.flatMap(new SyncFlatMapFunction(dataSetX.getRowMeta(), dataTransfers,dimensionNumberSet));
        DataSyncCondition dataSyncCondition = this.schema.getDataSyncCondition();
        if(dataSyncCondition != null && dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }

        // Fields of transfers whose type is "A" are collected here and stripped from the output
        // only after the flatMap and condition steps, so those steps still see them.
        Set<String> virtualFields = dataTransfers.stream().filter(x -> "A".equals(x.getTransferType())).map(DataSyncTransfer::getFieldName).collect(Collectors.toSet());

        dsxOut =  dsxOut.removeFields(virtualFields.toArray(new String[0]));

        outToDetail(dsxOut);

        return FAFUtils.cast(dsxOut);
    }
}
