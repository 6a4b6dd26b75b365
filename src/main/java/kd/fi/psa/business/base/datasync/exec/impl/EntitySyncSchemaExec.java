/*
 * Builds the distributed pipeline that turns source entity rows into sync output for an
 * EntitySyncSchema. Rows from the schema inputs are left-joined to each flex dimension source,
 * then to a per-entry dimension set, and each join is merged by FAFJoinLinkFunction. The rows are
 * then optionally regrouped by id for multi-entry configuration, mapped through the schema's
 * transfers, optionally passed through the sync condition, and written to detail before being
 * returned. Each step reads the row meta of the data set the step before it produced, so the order
 * of the joins fixes the column layout that later functions see.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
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
import kd.fi.psa.business.base.datasync.exec.func.DimGroupReduceFunction;
import kd.fi.psa.business.base.datasync.exec.func.MultiEntryClearMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.SyncConditionMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.SyncMapFunction;
import kd.fi.psa.common.base.common.FAFUtils;

public class EntitySyncSchemaExec extends SyncSchemaExec<EntitySyncSchema> {
    private static final Log logger = LogFactory.getLog(EntitySyncSchemaExec.class);



    public EntitySyncSchemaExec(EntitySyncSchema schema, DataSyncParams params) {
        super(schema, params);
        // Inputs are resolved once, at construction, from the schema with the same params this
        // executor holds, rather than on each run.
        this.inputs =schema.getInputs(params);
    }


    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        logger.info("faf-sync-data: entity schema sync exec ");
        DataSetX dataSetX = session.fromInput(inputs);

        List<DataSyncTransfer> dataTransfers = schema.getDataTransfers();

        Map<String, DataSyncDimension> flexMap = schema.getFlexDataSyncDimensionMap();
        // One left join per flex dimension: the source column named by getSourceNumber is matched
        // to the flex input's "hg" column, and because the join is a left join, rows with no flex
        // match are kept.
        for (DataSyncDimension syncDimension : flexMap.values()) {
            FlexSourceField flexField = syncDimension.getFlexField();
            OrmInput ormInput = flexField.getOrmInput();
            DataSetX dsxFlex = session.fromInput(ormInput);

            JoinDataSetX joinDsX = dataSetX.leftJoin(dsxFlex).on(syncDimension.getSourceNumber(), "hg");

            FAFJoinLinkInfo joinInfo = syncDimension.getFlexFieldJoinInfo();
            // The row meta passed here is read from dataSetX before the assignment, so the link
            // function receives the left side's layout, not the joined one.
            dataSetX = joinDsX.withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinInfo));
        }

        Input dimInput = schema.getDimInput(params);
        // When the schema has no dimension input, this whole join is skipped and rows reach the
        // mapping step with only the flex columns added.
        if(dimInput != null){
            DataSetX dsxDim = session.fromInput(dimInput);

            Set<String> dimFlexFields = schema.getDimFlexFields();
            // Dimension rows are collapsed to one row per entryid so the later left join cannot
            // multiply source rows; DimGroupReduceFunction is told which flex fields to carry.
            DataSetX entityid_dim = dsxDim.groupBy(new String[]{"entryid"}).reduceGroup(new DimGroupReduceFunction(dimFlexFields));

            FAFJoinLinkInfo joinDimInfo = new FAFJoinLinkInfo();
            joinDimInfo.setLeftField("_entryid_dim");
            joinDimInfo.setRightField("entryid");
            // Every dim flex field is linked as a string column, matching the source's
            // _entryid_dim to the grouped entryid.
            for (String dimFlexField : dimFlexFields) {
                joinDimInfo.addLinkField(dimFlexField, DataType.StringType);
            }

            dataSetX = dataSetX.leftJoin(entityid_dim)
                    .on("_entryid_dim", "entryid")
                    .withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), joinDimInfo));
        }

        // The map function is built from the row meta after all joins and before the optional
        // regrouping below.
        SyncMapFunction syncMapFunction = new SyncMapFunction(dataSetX.getRowMeta(), dataTransfers);

        List<DataSyncTransfer> multiEntryDataTransfers = schema.getMultiEntryDataTransfers();

        // With multi-entry configured, rows sharing the same id are handed together to
        // MultiEntryClearMapFunction along with the multi-entry transfers.
        if(this.schema.isConfigMultiEntry()){
            dataSetX = dataSetX.groupBy(new String[]{"id"})
                    .reduceGroup(new MultiEntryClearMapFunction(dataSetX.getRowMeta(), multiEntryDataTransfers));
        }
        DataSetX dsxOut = dataSetX.map(syncMapFunction);

        DataSyncCondition dataSyncCondition = this.schema.getDataSyncCondition();
        // The condition step runs only when a condition exists and reports itself configured;
        // otherwise the mapped rows go straight to detail output.
        if(dataSyncCondition != null && dataSyncCondition.isConfig()) {
            dsxOut = dsxOut.map(new SyncConditionMapFunction(dsxOut.getRowMeta(), dataSyncCondition));
        }

        outToDetail(dsxOut);

        return FAFUtils.cast(dsxOut);
    }
}
