/*
 * Data status of a model detail row (datastatus): a normal row is 0, a revaluation (off) row,
 * which a source review shows reversed, is 1. getEnum gives null for any other code.
 */
package kd.fi.psa.common.base.enums;

public enum DataStatusEnum {
    NORMAL("0"),
    OFF("1");

    private final String code;

    DataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isOffDataStatus() {
        return this == OFF;
    }

    public static DataStatusEnum getEnum(String code) {
        for (DataStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
