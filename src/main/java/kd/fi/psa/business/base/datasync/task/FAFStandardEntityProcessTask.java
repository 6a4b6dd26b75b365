/*
 * Builds the job that extracts an analysis model's detail rows from a standard entity source. A
 * temporary table's rows go through the data-sync functions configured by FAFDataSyncPOJO: each
 * source row becomes one detail row (or, where the schema reads measures of both the bill and its
 * entries, the rows of one bill are mapped together so that the bill's measures are counted once),
 * with the flex values joined in beforehand and each multi-class dimension's copy of its item-class
 * field kept only where the field's type is the dimension's entity. Vouchers and business vouchers, whose dimensions
 * also come from their entries' flex values, go through EntitySyncSchemaExec. The rows are
 * inserted into the model's detail table when the job commits.
 */
package kd.fi.psa.business.base.datasync.task;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.business.base.algox.FAFJoinLinkFunction;
import kd.fi.psa.business.base.algox.XDbCustomizedOutput;
import kd.fi.psa.business.base.datasync.FAFDataSyncDTO;
import kd.fi.psa.business.base.datasync.FAFDataSyncPOJO;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDimension;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.EntitySyncSchema;
import kd.fi.psa.business.base.datasync.exec.impl.EntitySyncSchemaExec;
import kd.fi.psa.business.base.datasync.func.FAFReplaceDataFunction;
import kd.fi.psa.business.base.datasync.func.FAFSimpleDataSyncFunction;
import kd.fi.psa.business.base.datasync.func.FAFSimpleReduceGroupFunction;
import kd.fi.psa.business.base.datasync.model.MultiClassDimensionInfo;
import kd.fi.psa.common.base.engine.task.impl.FAFDataSyncTaskBuilder;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

public class FAFStandardEntityProcessTask {

    public static JobSession createSession(DataSourceTypeEnum type, FAFDataSyncDTO dto, DataSyncSchema<?> schema) {
        EntitySyncSchema entitySchema = (EntitySyncSchema) schema;
        DataSyncParams params = new DataSyncParams();
        params.getOrgIdSet().addAll(dto.getOrgIdSet());
        params.getPeriodIdSet().addAll(dto.getPeriodIdSet());
        params.setTimeType(dto.getTimeType());
        params.setStartDate(dto.getStartDate());
        params.setEndDate(dto.getEndDate());
        params.setPeriodEntityName(entitySchema.getSyncModel().getPeriodEntitynumber());

        JobSession session = AlgoX.createSession("psa_FAFStandardEntityProcessTask",
                ResManager.loadKDString("智能经营分析数据同步", "FAFStandardEntityProcessTask_0", "fi-psa-business", new Object[0]));
        if (type != DataSourceTypeEnum.TEMPPORARY) {
            EntitySyncSchemaExec exec = new EntitySyncSchemaExec(entitySchema, params);
            while (exec.hasNext()) {
                exec.exec(session);
            }
            return session;
        }
        Input[] inputs = entitySchema.getInputs(params).stream().flatMap(Collection::stream).toArray(Input[]::new);
        if (inputs.length == 0) {
            return session;
        }
        DataSetX dataSetX = session.fromInput(inputs);
        Map<String, DataSyncDimension> flexMap = entitySchema.getFlexDataSyncDimensionMap();
        for (DataSyncDimension syncDimension : flexMap.values()) {
            DataSetX flex = session.fromInput(syncDimension.getFlexField().getOrmInput());
            dataSetX = dataSetX.leftJoin(flex).on(syncDimension.getSourceNumber(), "hg")
                    .withFunc(new FAFJoinLinkFunction(dataSetX.getRowMeta(), syncDimension.getFlexFieldJoinInfo()));
        }
        FAFDataSyncPOJO pojo = FAFDataSyncTaskBuilder.buildDataSyncPOJO(entitySchema, params);
        // each multi-class dimension gets its own copy of the item-class field, kept only where the
        // field's type is the dimension's entity
        for (MultiClassDimensionInfo info : entitySchema.getMultiClassDimensions()) {
            String copy = FAFDataSyncTaskBuilder.multiClassField(info.getTargetField());
            String sourceField = entitySchema.getDataTransfers().stream()
                    .filter(t -> t.getFieldName().equals(info.getTargetField())).findFirst().get().getSourceFieldName();
            dataSetX = dataSetX.addFields(new Field[]{new Field(copy, DataType.LongType)}, new Object[]{0L});
            dataSetX = dataSetX.map(new FAFReplaceDataFunction(sourceField, copy + "_id", dataSetX.getRowMeta(), info));
        }
        RowMeta rowMeta = dataSetX.getRowMeta();
        RowMeta newRowMeta = FAFDataSyncTaskBuilder.buildDetailRowMeta(entitySchema.getSyncModel().getDynamic(), entitySchema);
        DataSetX detail = pojo.isMultiLevelMeasure()
                ? dataSetX.groupBy(new String[]{"id"}).reduceGroup(
                        new FAFSimpleReduceGroupFunction(rowMeta, newRowMeta, pojo, pojo.getFlexFields(), true))
                : dataSetX.map(new FAFSimpleDataSyncFunction(rowMeta, newRowMeta, pojo, pojo.getFlexFields(), true));
        List<String> virtualFields = FAFDataSyncTaskBuilder.getVirtualFields(entitySchema);
        if (!virtualFields.isEmpty()) {
            detail = detail.removeFields(virtualFields.toArray(new String[0]));
        }
        Date date = new Date();
        DataSetX out = detail.addFields(
                new Field[]{new Field("createtime", DataType.TimestampType), new Field("createstamp", DataType.LongType)},
                new Object[]{date, date.getTime()});
        out.output(new XDbCustomizedOutput(entitySchema.buildXSQLBuilderInsertDetail(out.getRowMeta())));
        return session;
    }
}
