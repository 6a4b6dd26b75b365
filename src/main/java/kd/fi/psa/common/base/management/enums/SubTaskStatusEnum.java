/*
 * Status of a sub-task (psa_taskmanagement.entryentity.subtaskstatus), as the callers of the task
 * service send it.
 */
package kd.fi.psa.common.base.management.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum SubTaskStatusEnum {
    TODO("0"),
    PROCESSING("1"),
    SUCCEED("2"),
    FAILED("3");

    private final String code;

    SubTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown code throws KDBizException; its message is the one a request check reports.
     */
    public static SubTaskStatusEnum getEnumByCode(String code) {
        for (SubTaskStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("子任务状态“%s”不存在。", "SubTaskStatusEnum_0", "fi-psa-common"), code));
    }
}
