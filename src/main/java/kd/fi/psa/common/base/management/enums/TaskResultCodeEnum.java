/*
 * Result codes of the task management service, numbered after HTTP status codes: success, a request
 * that needs the user's confirmation, a bad request, a request refused because a conflicting task is
 * pending or running, and a failure inside the service.
 */
package kd.fi.psa.common.base.management.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum TaskResultCodeEnum {
    SUCCESS("200"),
    TO_CONFIRM("300"),
    CLIENT_ERROR("400"),
    CLIENT_ERROR_401("401"),
    SERVER_ERROR("500");

    private final String code;

    TaskResultCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * An unknown code throws KDBizException.
     */
    public static TaskResultCodeEnum getEnumByCode(String code) {
        for (TaskResultCodeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("任务结果编码“%s”不存在。", "TaskResultCodeEnum_0", "fi-psa-common"), code));
    }
}
