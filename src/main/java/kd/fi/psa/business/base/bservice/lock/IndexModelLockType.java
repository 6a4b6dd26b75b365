/*
 * Names the operations that lock an index model. Each constant's code is its enum name, and its
 * description is a localized label that IndexModelDLock stores as the lock description and shows
 * in busy messages.
 */
package kd.fi.psa.business.base.bservice.lock;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.fi.psa.common.base.enums.FAFCodeEnum;

public enum IndexModelLockType implements FAFCodeEnum {

    LOCK_SYNCDATA(new MultiLangEnumBridge("数据获取", "IndexModelLockType_0", "fi-psa-business")),
    LOCK_SAVE_MODEL(new MultiLangEnumBridge("保存模型", "IndexModelLockType_1", "fi-psa-business")),
    ;

    private final MultiLangEnumBridge desc;

    IndexModelLockType(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    @Override
    public String getCode() {
        return name();
    }

    @Override
    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * Matching is case-sensitive on the enum name, and an unknown or null code returns null.
     */
    public static IndexModelLockType getEnum(String code) {
        for (IndexModelLockType value : IndexModelLockType.values()) {
            if(value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
