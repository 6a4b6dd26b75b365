// Stand-in for the host platform: a row of an AlgoX job, an array of values read and written by
// index. The typed getters convert the value to their type; null stays null.
package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.DataType;

public class RowX implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, values[index]);
    }

    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public Object[] values() {
        return values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
