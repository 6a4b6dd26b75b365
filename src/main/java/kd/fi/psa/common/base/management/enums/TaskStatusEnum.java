/*
 * Execution status of a task (psa_taskmanagement.execstatus).
 */
package kd.fi.psa.common.base.management.enums;

public enum TaskStatusEnum {
    TODO("0"),
    PROCESSING("1"),
    SUCCEED("2"),
    FAILED("3");

    /**
     * Codes run "0" to "3" in declaration order, so each constant's code equals its ordinal
     * written as text.
     */
    private final String code;

    TaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
