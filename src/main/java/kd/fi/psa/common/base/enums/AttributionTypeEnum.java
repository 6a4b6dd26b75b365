/*
 * Types of an agent-index attribution. A budget attribution compares the index with its budget
 * index. getEnumByCode gives null for a code it does not know.
 */
package kd.fi.psa.common.base.enums;

public enum AttributionTypeEnum {
    BUDGET("budget");

    private final String code;

    AttributionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static AttributionTypeEnum getEnumByCode(String code) {
        for (AttributionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
