/*
 * How a data fetch is bounded in time: by periods or by a date range. getTimeTypeEnum gives null
 * for any other code.
 */
package kd.fi.psa.common.base.enums;

public enum TimeTypeEnum {
    PERIOD("period"),
    DATE("date");

    private final String code;

    TimeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TimeTypeEnum getTimeTypeEnum(String code) {
        for (TimeTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
