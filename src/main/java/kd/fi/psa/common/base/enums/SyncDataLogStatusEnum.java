/*
 * Status of a data fetch log record.
 */
package kd.fi.psa.common.base.enums;

public enum SyncDataLogStatusEnum {
    SUCCESS("success");

    private final String value;

    SyncDataLogStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
