/*
 * Loan types of a debt bill (loantype) with their display names.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DebtLoanTypeEnum {
    LOAN("loan", new MultiLangEnumBridge("银行借款", "DebtLoanTypeEnum_0", "fi-psa-common")),
    BOND("bond", new MultiLangEnumBridge("债券", "DebtLoanTypeEnum_1", "fi-psa-common")),
    ENTRUST("entrust", new MultiLangEnumBridge("委托贷款", "DebtLoanTypeEnum_2", "fi-psa-common")),
    OTHER("other", new MultiLangEnumBridge("其他借款", "DebtLoanTypeEnum_3", "fi-psa-common"));

    private final String code;
    private final MultiLangEnumBridge name;

    DebtLoanTypeEnum(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The loan type with the given code, or null when there is none.
     */
    public static DebtLoanTypeEnum getEnum(String code) {
        for (DebtLoanTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
