/*
 * Holds a transposed (column-to-row) data set that is rebuilt from a JSON string and then read
 * back as lookups. The constructor fills the dimension ID, field names, field SQL types and row
 * list from one serialized map. Each row is read positionally: column 0 holds a measure name and
 * column 1 holds the dimension value. getAllMeasureFields and getCol2RowMap both depend on that
 * layout.
 */
package kd.fi.psa.business.base.datasync.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 * @Description 转置数据DTO
 */
public class Col2RowDTO implements Serializable {

    private static final long serialVersionUID = 520789109498016744L;

    // 转置后的维度ID
    private Long dimension;

    // 转置后所有的字段名称（维度和度量）
    private List<String> fieldNames;

    // 转置后所有的字段类型（维度和度量）
    private List<Integer> fieldDataTypes;

    // 转置后具体的行数据
    private List<List<Object>> entryentity;

    /**
     * Parses the JSON into a map and reads the keys dimension, fieldNames, fieldDataTypes and
     * entryentity. A missing dimension key leaves the dimension null.
     */
    public Col2RowDTO(String col2RowValue) {
        Map<String, Object> entryData = (Map<String, Object>) SerializationUtils.fromJsonString(col2RowValue, Map.class);
        this.dimension = (Long) entryData.get("dimension");
        this.fieldNames = FAFUtils.cast(entryData.get("fieldNames"));
        this.fieldDataTypes = FAFUtils.cast(entryData.get("fieldDataTypes"));
        this.entryentity = FAFUtils.cast(entryData.get("entryentity"));
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public List<Integer> getFieldDataTypes() {
        return fieldDataTypes;
    }

    public void setFieldDataTypes(List<Integer> fieldDataTypes) {
        this.fieldDataTypes = fieldDataTypes;
    }

    public List<List<Object>> getEntryentity() {
        return entryentity;
    }

    public void setEntryentity(List<List<Object>> entryentity) {
        this.entryentity = entryentity;
    }

    /**
     * Collects column 0 of every row as text, in row order, and keeps duplicates. The capacity is
     * sized to the row count because there is exactly one entry per row.
     */
    public List<String> getAllMeasureFields() {
        List<String> result = new ArrayList<>(entryentity.size());
        for (List<Object> objects : entryentity) {
            result.add(objects.get(0).toString());
        }
        return result;
    }

    // 转置后具体的数据，key:转置后的维度 value：转置后该key对应的所有度量
    public Map<Object, List<String>> getCol2RowMap() {
        // Groups measure names by dimension value. Each key is column 1 converted to the Java type
        // of the second declared SQL type, so fieldDataTypes needs at least two entries. For
        // example, rows [m1,5], [m2,5] and [m3,7] give {5:[m1,m2], 7:[m3]}. Key order is not kept,
        // but each list keeps row order.
        Map<Object, List<String>> result = new HashMap<>(entryentity.size());
        Integer sqlType = fieldDataTypes.get(1);
        DataType dataType = DataType.fromSqlType(sqlType);
        for (List<Object> objects : entryentity) {
            Object key = DataType.convertValue(dataType, objects.get(1));
            List<String> measureList = result.get(key);
            if (measureList == null) {
                measureList = new ArrayList<>(6);
            }
            measureList.add(objects.get(0).toString());
            // The put is needed for a newly created list and is a no-op replacement for an
            // existing one.
            result.put(key, measureList);
        }
        return result;
    }
}
