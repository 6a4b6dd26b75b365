// Stand-in for the host platform: a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {
    private static final long serialVersionUID = 1L;
    private int maxLength = 255;

    @Override
    public String getFieldType() {
        return "text";
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
