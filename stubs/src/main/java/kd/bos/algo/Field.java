// Stand-in for the host platform: a DataSet field (name, type, alias).
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private DataType dataType;
    private String alias;
    private boolean nullable = true;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
        this.alias = name;
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, dataType);
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public String getAlias() {
        return alias;
    }

    public Field copy() {
        Field field = new Field(name, dataType, nullable);
        field.alias = alias;
        return field;
    }

    /** A copy under another name. */
    Field rename(String newName) {
        Field field = copy();
        field.name = newName;
        field.alias = newName;
        return field;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
