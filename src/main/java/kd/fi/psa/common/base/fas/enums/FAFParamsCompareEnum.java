/*
 * Compare types of a dimension filter (comparetype): in a list of members "0", between two
 * dates "1", and matching a system variable "A".
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFParamsCompareEnum {
    COMPARE_IN_0("0"),
    COMPARE_DATE_BETWEEN_AND_1("1"),
    COMPARE_MATCHING_A("A");

    private final String code;

    FAFParamsCompareEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(Object code) {
        return this.code.equals(code);
    }
}
