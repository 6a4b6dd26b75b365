/*
 * How a task was started (psa_taskmanagement.exectype). An automatic run keeps its request id as the
 * task id.
 */
package kd.fi.psa.common.base.management.enums;

public enum TaskExecTypeEnum {
    AUTO("auto");

    private final String code;

    TaskExecTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
