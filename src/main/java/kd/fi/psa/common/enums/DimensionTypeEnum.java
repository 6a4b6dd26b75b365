/*
 * Types of an analysis-system dimension (psa_dimension.dimensiontype), with the same codes as
 * FAFDimensionTypeEnum. Base data, assistant data and period dimensions hold a reference to a
 * base-data record.
 */
package kd.fi.psa.common.enums;

public enum DimensionTypeEnum {
    DATABASE("1"),
    ASSISTANTDATA("2"),
    DENUMS("3"),
    OTHER("4"),
    PERIOD("5"),
    DATE("6");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA || this == PERIOD;
    }

    /**
     * The type with the given code, or null when there is none.
     */
    public static DimensionTypeEnum getEnum(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
