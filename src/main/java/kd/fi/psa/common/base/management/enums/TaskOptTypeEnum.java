/*
 * The operations of the task management service; the code keys the processor and executor caches.
 */
package kd.fi.psa.common.base.management.enums;

public enum TaskOptTypeEnum {
    QUERY("query"),
    REGISTER("register"),
    UPDATE("update"),
    BATCH_UPDATE("batch_update");

    private final String code;

    TaskOptTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
