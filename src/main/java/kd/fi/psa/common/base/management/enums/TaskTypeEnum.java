/*
 * Type of a task (psa_taskmanagement.tasktype).
 */
package kd.fi.psa.common.base.management.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

public enum TaskTypeEnum {
    SYNC("sync", new MultiLangEnumBridge("取数", "TaskTypeEnum_0", "fi-psa-common"));

    private final String code;

    private final MultiLangEnumBridge text;

    TaskTypeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    /**
     * Resolves the localized text through the bridge on each call, not once when the enum is
     * loaded.
     */
    public String getText() {
        return text.loadKDString();
    }

    /**
     * An unknown code throws KDBizException; its message is the one a request check reports.
     */
    public static TaskTypeEnum getEnumByCode(String code) {
        // A linear scan over the constants; equals is called on each constant's code, so a null
        // argument matches nothing and ends in the exception.
        for (TaskTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        // String.format puts in the code as given, so a null code shows as "null" in the message.
        throw new KDBizException(String.format(ResManager.loadKDString("任务类型“%s”不存在。", "TaskTypeEnum_1", "fi-psa-common"), code));
    }
}
