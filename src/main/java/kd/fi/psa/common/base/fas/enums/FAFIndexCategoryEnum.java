/*
 * Categories of an analysis index (psa_fasindex.category): an elementary index is aggregated from
 * a data model, a composite index is calculated from a formula over other indexes.
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFIndexCategoryEnum {
    ELEMENTARY("1"),
    COMPOSITE("2");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
