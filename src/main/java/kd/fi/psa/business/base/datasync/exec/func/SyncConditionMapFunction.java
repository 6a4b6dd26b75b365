/*
 * Fills the measures a schema takes by condition: each gets the value its condition gives on the
 * row (the fields the conditions read are still on the row).
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncCondition;
import kd.fi.psa.business.base.datasync.util.FAFDataSyncUtil;
import kd.fi.psa.common.base.util.CalculateCondition;
import kd.fi.psa.common.base.util.ConditionExecutor;

public class SyncConditionMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private final DataSyncCondition condition;

    public SyncConditionMapFunction(RowMeta rowMeta, DataSyncCondition condition) {
        this.sourceRowMeta = rowMeta;
        this.condition = condition;
    }

    @Override
    public RowX map(RowX row) {
        for (Map.Entry<String, CalculateCondition> entry : condition.getConditions().entrySet()) {
            FAFDataSyncUtil.setRowXValue(row, entry.getKey(), ConditionExecutor.exeMeasureCondition(row, entry.getValue(), sourceRowMeta), sourceRowMeta);
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
