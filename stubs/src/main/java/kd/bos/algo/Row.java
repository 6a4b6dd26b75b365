// Stand-in for the host platform: one row of a DataSet, read by field index or name. The typed
// getters convert the value to their type; null stays null.
package kd.bos.algo;

public interface Row {
    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Integer getInteger(String field);

    Long getLong(int index);

    Long getLong(String field);

    java.math.BigDecimal getBigDecimal(int index);

    java.math.BigDecimal getBigDecimal(String field);

    Double getDouble(String field);

    Boolean getBoolean(String field);

    java.util.Date getDate(String field);
}
