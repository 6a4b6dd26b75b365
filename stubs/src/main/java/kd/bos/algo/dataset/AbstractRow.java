// Stand-in for the host platform: the base of the DataSet engine's rows; values() gives the row's
// values in field order (a copy).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    public abstract RowMeta getRowMeta();

    public abstract Object[] values();

    @Override
    public Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    @Override
    public String getString(String field) {
        return getString(getRowMeta().getFieldIndex(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    @Override
    public Long getLong(String field) {
        return getLong(getRowMeta().getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(getRowMeta().getFieldIndex(field));
    }

    public Double getDouble(int index) {
        return (Double) DataType.convertValue(DataType.DoubleType, get(index));
    }

    @Override
    public Double getDouble(String field) {
        return getDouble(getRowMeta().getFieldIndex(field));
    }

    public Boolean getBoolean(int index) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(getRowMeta().getFieldIndex(field));
    }

    public Date getDate(int index) {
        return (Date) DataType.convertValue(DataType.DateType, get(index));
    }

    @Override
    public Date getDate(String field) {
        return getDate(getRowMeta().getFieldIndex(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values());
    }
}
