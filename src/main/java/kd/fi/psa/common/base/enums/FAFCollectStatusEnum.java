/*
 * Collect status of a model row (collectstatus): detail rows are written with 0, summary rows
 * with 1.
 */
package kd.fi.psa.common.base.enums;

public enum FAFCollectStatusEnum {
    COLLECT(1L);

    private final long code;

    FAFCollectStatusEnum(long code) {
        this.code = code;
    }

    public long getLongCode() {
        return code;
    }
}
