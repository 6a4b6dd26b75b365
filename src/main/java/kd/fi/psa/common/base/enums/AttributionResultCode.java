/*
 * Result codes of an agent-index attribution run. Only a successful run carries index values; a run
 * that cannot compare (no base to compare with, or no data) fails.
 */
package kd.fi.psa.common.base.enums;

public enum AttributionResultCode {
    SUCCESS("0"),
    FAIL("1");

    private final String code;

    AttributionResultCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
