/*
 * How one field of a model's detail row is filled from a source row: the type is the dimension
 * select type (1 source field, 2 mapping relationship, 3 constant, 4 mapping dimension) or "A",
 * a source field carried along for a later step (a condition) and dropped before the write. A
 * mapping translates the source value (as text) into the model's member id; a value without a
 * mapping gives null.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.io.Serializable;
import java.util.Map;

import kd.bos.algo.DataType;

public class DataSyncTransfer implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_SOURCE = "1";
    public static final String TYPE_MAPPING = "2";
    public static final String TYPE_CONSTANT = "3";
    public static final String TYPE_MAPPING_DIM = "4";
    public static final String TYPE_VIRTUAL = "A";

    private final String fieldName;
    private final String sourceFieldName;
    private final String transferType;
    private final DataType dataType;
    private Object constant;
    private Map<String, Object> mapping;

    public DataSyncTransfer(String fieldName, String sourceFieldName, String transferType, DataType dataType) {
        this.fieldName = fieldName;
        this.sourceFieldName = sourceFieldName;
        this.transferType = transferType;
        this.dataType = dataType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public String getTransferType() {
        return transferType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setConstant(Object constant) {
        this.constant = constant;
    }

    public void setMapping(Map<String, Object> mapping) {
        this.mapping = mapping;
    }

    /**
     * The target value for a source value (the source field's value, null for a constant).
     */
    public Object transfer(Object sourceValue) {
        Object value;
        switch (transferType) {
            case TYPE_CONSTANT:
                value = constant;
                break;
            case TYPE_MAPPING:
            case TYPE_MAPPING_DIM:
                value = sourceValue == null ? null : mapping.get(String.valueOf(sourceValue));
                break;
            default:
                value = sourceValue;
                break;
        }
        return DataType.convertValue(dataType, value);
    }
}
