/*
 * Lists the member scopes by string code (10 through 110, with gaps), each with a localized label,
 * and maps a stored code back to its constant.
 */
package kd.fi.psa.business.base.datasource.ext;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.fi.psa.common.base.enums.FAFCodeEnum;

public enum BCMMemberScopeEnum implements FAFCodeEnum {
    SCOPE_10("10",new MultiLangEnumBridge("仅自己","BCMMemberScopeEnum_0", "fi-psa-business")),
    SCOPE_20("20",new MultiLangEnumBridge("直接下级_不含自己","BCMMemberScopeEnum_2", "fi-psa-business")),
    SCOPE_30("30",new MultiLangEnumBridge("直接下级_含自己","BCMMemberScopeEnum_1", "fi-psa-business")),
    SCOPE_40("40",new MultiLangEnumBridge("所有下级_不含自己","BCMMemberScopeEnum_4", "fi-psa-business")),
    SCOPE_50("50",new MultiLangEnumBridge("所有下级_含自己","BCMMemberScopeEnum_3", "fi-psa-business")),
    SCOPE_60("60",new MultiLangEnumBridge("所有平级_不含自己","BCMMemberScopeEnum_6", "fi-psa-business")),
    SCOPE_70("70",new MultiLangEnumBridge("所有平级_含自己","BCMMemberScopeEnum_5", "fi-psa-business")),
    SCOPE_90("90",new MultiLangEnumBridge("所有_仅明细成员","BCMMemberScopeEnum_7", "fi-psa-business")),
    SCOPE_110("110",new MultiLangEnumBridge("所有_仅非明细成员","BCMMemberScopeEnum_8", "fi-psa-business"));

    BCMMemberScopeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }
    private final String code;
    private final MultiLangEnumBridge text;
    /**
     * Linear scan over all constants. An unknown or null code finds no match and throws
     * KDBizException rather than returning null.
     */
    public static BCMMemberScopeEnum getEnum(String code) {
        for (BCMMemberScopeEnum value : BCMMemberScopeEnum.values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        throw new KDBizException("BCMMemberScopeEnum: " + code + " not exist");
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getText() {
        return text.loadKDString();
    }
}
