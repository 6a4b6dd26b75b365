/*
 * Value types of a row in an index model table (index_valuetype). The original value is the
 * index's own value, "00".
 */
package kd.fi.psa.common.enums;

public enum IndexValueTypeEnum {
    ORIGINAL_VALUE("00");

    private final String code;

    IndexValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
