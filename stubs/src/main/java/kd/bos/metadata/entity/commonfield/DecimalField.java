// Stand-in for the host platform: a decimal field with its precision and scale.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class DecimalField extends Field<BigDecimal> {
    private static final long serialVersionUID = 1L;
    private boolean enableNull;
    private int precision = 23;
    private int scale = 10;

    @Override
    public String getFieldType() {
        return "decimal";
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
