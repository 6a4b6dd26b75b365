/*
 * The base values an index result is compared from. NONE is the index's own value: its column is
 * the prefix followed by the index number, and it adds nothing to a column caption. The others are
 * the index's value in the period a number of periods away (offset): the same period of the last
 * year (twelve periods back) and the previous period. The code keys the period link maps of an
 * index.
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFComparisonMetaEnum {
    NONE("0", "_", "", 0),
    SAME_PERIOD_LAST_YEAR("1", "_sply_", "（上年同期）", -12),
    PREVIOUS_PERIOD("2", "_pp_", "（上期）", -1);

    private final String code;
    private final String prefix;
    private final String description;
    private final int offset;

    FAFComparisonMetaEnum(String code, String prefix, String description, int offset) {
        this.code = code;
        this.prefix = prefix;
        this.description = description;
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public String getCode() {
        return code;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getDescription() {
        return description;
    }

    public boolean eq(FAFComparisonMetaEnum other) {
        return this == other;
    }
}
