/*
 * Period types of an index model's period dimension. A date period is given by a start and an
 * end date instead of period records; its code is that of the date dimension type.
 */
package kd.fi.psa.common.base.fas.enums;

public enum IndexModelPeriodType {
    DATE("6");

    private final String code;

    IndexModelPeriodType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(Object code) {
        return this.code.equals(code);
    }
}
