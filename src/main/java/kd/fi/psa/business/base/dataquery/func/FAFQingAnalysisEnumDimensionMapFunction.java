/*
 * Map step that turns enum dimension codes into their display text and timestamps into epoch
 * milliseconds, with a result schema retyped to match. The constructor stores the source meta and
 * the enum lookup table first, because buildResultRowMeta reads both of them. map then walks the
 * result fields, whose order matches the input values position by position.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.datatype.DateType;
import kd.bos.orm.util.CollectionUtils;

public class FAFQingAnalysisEnumDimensionMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;

    /**
     * The outer key is a field name; the inner map goes from a stored code to its display text.
     */
    private final Map<String, Map<Object, String>> enumDimensionDataMap;

    private final RowMeta resultRowMeta;

    public FAFQingAnalysisEnumDimensionMapFunction(RowMeta rowMeta, Map<String, Map<Object, String>> enumDimensionDataMap) {
        this.sourceRowMeta = rowMeta;
        this.enumDimensionDataMap = enumDimensionDataMap;
        this.resultRowMeta = buildResultRowMeta();
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        Field[] fields = this.resultRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Map<Object, String> enumItemMap = this.enumDimensionDataMap.get(fields[i].getName());
            Object rowValue = rowValues[i];
            if (!CollectionUtils.isEmpty(enumItemMap)) {
                // The lookup uses the row's object as the key, so its type must match the map's
                // keys. With {1→"Yes"}, code 1 gives "Yes", 2 gives "2" and null gives "null".
                rowValues[i] = enumItemMap.getOrDefault(rowValue, String.valueOf(rowValue));
            } else if (rowValue instanceof Timestamp) {
                // Converted to milliseconds since the epoch, matching the LongType set in the
                // result meta.
                rowValues[i] = ((Timestamp) rowValue).getTime();
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

    /**
     * 将维度的enum字段跟类型变更为字符串类型，日期维度变更为长整形
     */
    private RowMeta buildResultRowMeta() {
        Field[] sourceFields = sourceRowMeta.getFields();
        Field[] resultFields = new Field[sourceFields.length];
        for (int i = 0; i < sourceFields.length; i++) {
            Field sourceFieldCopy = sourceFields[i].copy();
            if (DateType.TimestampType.equals(sourceFields[i].getDataType())) {
                sourceFieldCopy.setDataType(DataType.LongType);
            } else if (enumDimensionDataMap.containsKey(sourceFieldCopy.getName())) {
                sourceFieldCopy.setDataType(DataType.StringType);
            }
            resultFields[i] = sourceFieldCopy;
        }
        return new RowMeta(resultFields);
    }
}
