// Stand-in for the host platform: the date field type (the value of DataType.DateType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType(String name, String columnType) {
        super(name, columnType);
    }
}
