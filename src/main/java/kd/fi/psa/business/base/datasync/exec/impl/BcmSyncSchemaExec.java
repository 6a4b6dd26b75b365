/*
 * Runs a BCM sync as a distributed job. It reads all BCM inputs and pivots the rows so that each
 * measure becomes its own column. It then translates member numbers to ids, applies the schema's
 * transfers, drops the transfer-only fields and passes the result to outToDetail. Each stage takes
 * its row meta from the previous dataset, so the stages must run in this order.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncParams;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.business.base.datasync.exec.func.BcmNumberToIdMapFunction;
import kd.fi.psa.business.base.datasync.exec.func.BcmRowToColGroupReduceFunction;
import kd.fi.psa.business.base.datasync.exec.func.SyncMapFunction;
import kd.fi.psa.common.base.common.FAFUtils;

public class BcmSyncSchemaExec extends SyncSchemaExec<BcmSyncSchema> {

    private static final Log logger = LogFactory.getLog(BcmSyncSchemaExec.class);

    public BcmSyncSchemaExec(BcmSyncSchema schema, DataSyncParams params) {
        super(schema, params);
    }

    @Override
    protected DataSetX exec(JobSession session, Input[] inputs) {
        // 提取所有维度，不做映射，其中包括sync时需要用到的合计方案的虚拟维度
        DataSetX dataSetX = session.fromInput(inputs);
        String[] importDimension = this.schema.getImportDimionsions();
        logger.info("[faf] bcm sync exec : import dimension {}", Arrays.toString(importDimension));
        Map<Map<String, String>, String> importMeasureMap = this.schema.getImportMeasureMap();
        logger.info("[faf] bcm sync exec : import measure map {}", importMeasureMap);
        // Collects every BCM dimension that identifies a measure, for example {Account, Audit}.
        // These columns are left out of the grouping key because their values tell measures apart
        // rather than rows.
        Set<Map<String, String>> maps = importMeasureMap.keySet();
        Set<String> set = new HashSet<>(maps.size());
        for(Map<String, String> map : maps) {
            set.addAll(map.keySet());
        }
        // 构造宽表
        List<String> groupBy = new ArrayList<>();
        RowMeta rowMeta = dataSetX.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for(Field field : fields) {
            // Groups by every non-decimal column outside that set. Rows that differ only in
            // measure-identifying members and in the value therefore fall into one group.
            if(!field.getDataType().equals(DataType.BigDecimalType) && !set.contains(field.getName())) {
                groupBy.add(field.getName());
            }
        }
        // Each group is collapsed by BcmRowToColGroupReduceFunction, which receives the source
        // dimensions and the member-combination-to-measure map.
        DataSetX dsxSource = dataSetX.groupBy(groupBy.toArray(new String[0])).reduceGroup(
                new BcmRowToColGroupReduceFunction(dataSetX.getRowMeta(), importDimension, importMeasureMap));
        Map<String, BcmSyncDimension> importDimionsionMap = this.schema.getImportDimionsionMap();
        DataSetX dsx2 = dsxSource.map(new BcmNumberToIdMapFunction(dsxSource.getRowMeta(), importDimionsionMap));

        List<DataSyncTransfer> dataTransfers = ((BcmSyncSchema)getSchema()).getDataTransfers();
        DataSetX dsxOut = dsx2.map(new SyncMapFunction(dsx2.getRowMeta(), dataTransfers));

        // Fields of transfers with type "A" are removed after SyncMapFunction has used them, so
        // they never reach outToDetail.
        String[] virDims = dataTransfers.stream()
                .filter(x -> "A".equals(x.getTransferType()))
                .map(DataSyncTransfer::getFieldName).distinct().toArray(String[]::new);
        if(virDims.length > 0) {
            dsxOut = dsxOut.removeFields(virDims);
        }
        outToDetail(dsxOut);
        return FAFUtils.cast(dsxOut);
    }
}
