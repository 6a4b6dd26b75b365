/*
 * Amount units of the AI financial report, keyed by the divisor applied to the amounts.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum RPTItemUnitEnum {
    YUAN(1, new MultiLangEnumBridge("元", "RPTItemUnitEnum_0", "fi-psa-common")),
    THOUSAND(1000, new MultiLangEnumBridge("千元", "RPTItemUnitEnum_1", "fi-psa-common")),
    TEN_THOUSAND(10000, new MultiLangEnumBridge("万元", "RPTItemUnitEnum_2", "fi-psa-common")),
    HUNDRED_MILLION(100000000, new MultiLangEnumBridge("亿元", "RPTItemUnitEnum_3", "fi-psa-common"));

    private final int divide;
    private final MultiLangEnumBridge name;

    RPTItemUnitEnum(int divide, MultiLangEnumBridge name) {
        this.divide = divide;
        this.name = name;
    }

    public int getDivide() {
        return divide;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The unit with the given divisor, or null when there is none.
     */
    public static RPTItemUnitEnum getEnum(int divide) {
        for (RPTItemUnitEnum unit : values()) {
            if (unit.divide == divide) {
                return unit;
            }
        }
        return null;
    }
}
