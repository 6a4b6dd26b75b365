// Stand-in for the host platform: a date and time field.
package kd.bos.metadata.entity.commonfield;

import java.util.Date;

public class DateTimeField extends Field<Date> {
    private static final long serialVersionUID = 1L;

    @Override
    public String getFieldType() {
        return "datetime";
    }
}
