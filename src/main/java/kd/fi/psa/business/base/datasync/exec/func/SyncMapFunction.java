/*
 * Turns a source row into a model detail row: a new id, then one field per transfer (the first
 * transfer of a field wins), each read from its source field and passed through the transfer.
 * A source field the rows do not have reads as null.
 */
package kd.fi.psa.business.base.datasync.exec.func;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;

public class SyncMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    /**
     * One transfer per result field name, with "id" left out; transfer i fills result field i + 1
     * and reads source index i.
     */
    private final List<DataSyncTransfer> transfers = new ArrayList<>();
    private final int[] sourceIndexes;
    private final RowMeta resultRowMeta;

    public SyncMapFunction(RowMeta rowMeta, List<DataSyncTransfer> dataTransfers) {
        this.sourceRowMeta = rowMeta;
        // putIfAbsent on an insertion-ordered map keeps the first transfer seen for each field
        // name, in order of first appearance. With transfers for amount, qty, amount, the second
        // amount is dropped.
        Map<String, DataSyncTransfer> byField = new LinkedHashMap<>();
        for (DataSyncTransfer transfer : dataTransfers) {
            byField.putIfAbsent(transfer.getFieldName(), transfer);
        }
        // Field 0 is always the generated id, so a transfer targeting "id" would give a second
        // field of that name.
        byField.remove("id");
        transfers.addAll(byField.values());
        sourceIndexes = new int[transfers.size()];
        Field[] fields = new Field[transfers.size() + 1];
        fields[0] = new Field("id", DataType.LongType);
        for (int i = 0; i < transfers.size(); i++) {
            DataSyncTransfer transfer = transfers.get(i);
            String source = transfer.getSourceFieldName();
            // -1 when the transfer has no source field or the source rows lack it, and map then
            // hands the transfer null.
            sourceIndexes[i] = source == null ? -1 : rowMeta.getFieldIndex(source, false);
            DataType type = transfer.getDataType();
            // Without a declared type the field takes the source field's type, or String when
            // there is no source field.
            if (type == null) {
                type = sourceIndexes[i] < 0 ? DataType.StringType : rowMeta.getField(sourceIndexes[i]).getDataType();
            }
            fields[i + 1] = new Field(transfer.getFieldName(), type);
        }
        resultRowMeta = new RowMeta(fields);
    }

    @Override
    public RowX map(RowX row) {
        RowX result = new RowX(resultRowMeta.getFieldCount());
        // A new global id is generated on every call, so mapping the same source row twice gives
        // two different ids.
        result.set(0, DB.genGlobalLongId());
        for (int i = 0; i < transfers.size(); i++) {
            Object source = sourceIndexes[i] < 0 ? null : row.get(sourceIndexes[i]);
            Object value = transfers.get(i).transfer(source);
            // The transfer's result is converted to the field's declared type, so the row matches
            // resultRowMeta.
            result.set(i + 1, DataType.convertValue(resultRowMeta.getField(i + 1).getDataType(), value));
        }
        return result;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
