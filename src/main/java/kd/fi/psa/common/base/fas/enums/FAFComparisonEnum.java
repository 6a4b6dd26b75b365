/*
 * Value types of an index (the comparison an index model stores per index, index_valuetype):
 * C_00, "00", is the original value; C_01 the year-on-year and C_02 the period-on-period growth
 * rate, (value - base) / |base|. Each type is computed from a base value (its meta type); a type
 * other than NONE has a result column of its own, whose caption is the index name and the type's
 * caption. getEnum gives null for an unknown code.
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFComparisonEnum {
    C_00("00", FAFComparisonMetaEnum.NONE, null, ""),
    C_01("01", FAFComparisonMetaEnum.SAME_PERIOD_LAST_YEAR, "_c01", "同比增长率"),
    C_02("02", FAFComparisonMetaEnum.PREVIOUS_PERIOD, "_c02", "环比增长率");

    private final String code;
    private final FAFComparisonMetaEnum metaEnum;
    private final String fieldName;
    private final String caption;

    FAFComparisonEnum(String code, FAFComparisonMetaEnum metaEnum, String fieldName, String caption) {
        this.code = code;
        this.metaEnum = metaEnum;
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getCode() {
        return code;
    }

    public FAFComparisonMetaEnum getMetaEnum() {
        return metaEnum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public static FAFComparisonEnum getEnum(String code) {
        for (FAFComparisonEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * The caption of a comparison column, or null when the field is no comparison type's column.
     */
    public static String getCaption(String indexName, String fieldName) {
        for (FAFComparisonEnum value : values()) {
            if (value.fieldName != null && value.fieldName.equals(fieldName)) {
                return indexName + value.caption;
            }
        }
        return null;
    }
}
