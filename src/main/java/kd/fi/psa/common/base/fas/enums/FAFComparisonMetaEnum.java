/*
 * The base values an index result is compared from. NONE is the index's own value: its column is
 * the prefix followed by the index number, and it adds nothing to a column caption. The code keys
 * the period link maps of an index.
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFComparisonMetaEnum {
    NONE("0", "_", "");

    private final String code;
    private final String prefix;
    private final String description;

    FAFComparisonMetaEnum(String code, String prefix, String description) {
        this.code = code;
        this.prefix = prefix;
        this.description = description;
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
