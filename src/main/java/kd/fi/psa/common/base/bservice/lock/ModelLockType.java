/*
 * Names the operations that lock an analysis model. Each constant's code is its enum name, and its
 * description is a localized label shown in busy messages.
 */
package kd.fi.psa.common.base.bservice.lock;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.fi.psa.common.base.enums.FAFCodeEnum;

public enum ModelLockType implements FAFCodeEnum {
    LOCK_SYNCDATA(new MultiLangEnumBridge("数据获取", "ModelLockType_0", "fi-psa-common")),
    LOCK_UPDATE_MODEL_HASHDIM(new MultiLangEnumBridge("更新维度哈希", "ModelLockType_1", "fi-psa-common"));

    private final MultiLangEnumBridge desc;

    ModelLockType(MultiLangEnumBridge desc) {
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
}
