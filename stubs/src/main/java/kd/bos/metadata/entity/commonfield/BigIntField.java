// Stand-in for the host platform: a whole-number (long) field.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<Long> {
    private static final long serialVersionUID = 1L;

    @Override
    public String getFieldType() {
        return "long";
    }
}
