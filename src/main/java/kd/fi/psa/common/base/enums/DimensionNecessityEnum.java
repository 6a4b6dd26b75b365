/*
 * The necessary dimensions of a model (necessity_dim, necessitydim): organization "0", period "1"
 * and account "2". getEnum gives null for any other code, that is for an ordinary dimension.
 */
package kd.fi.psa.common.base.enums;

public enum DimensionNecessityEnum {
    ORG("0"),
    PERIOD("1"),
    ACCOUNT("2");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
