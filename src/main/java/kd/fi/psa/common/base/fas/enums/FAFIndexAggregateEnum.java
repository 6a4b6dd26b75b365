/*
 * How an elementary index aggregates its measure (psa_fasindex.aggregate).
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFIndexAggregateEnum {
    SUM("sum"),
    COUNT("count"),
    AVERAGE("avg"),
    MAX("max"),
    MIN("min");

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Compares against the lowercase code, so "avg" matches AVERAGE but "average" does not; the
     * match is case-sensitive and null gives false.
     */
    public boolean eq(String code) {
        return this.code.equals(code);
    }
}
