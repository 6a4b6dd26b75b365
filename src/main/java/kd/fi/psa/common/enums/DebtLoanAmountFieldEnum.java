/*
 * The amount columns of the financing report: one column per loan type and creditor side
 * (inner unit or not). The key is the column name.
 */
package kd.fi.psa.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

public enum DebtLoanAmountFieldEnum {
    AMOUNT6("amount6", DebtLoanTypeEnum.LOAN, false),
    AMOUNT61("amount61", DebtLoanTypeEnum.LOAN, true),
    AMOUNT62("amount62", DebtLoanTypeEnum.BOND, false),
    AMOUNT63("amount63", DebtLoanTypeEnum.BOND, true),
    AMOUNT64("amount64", DebtLoanTypeEnum.ENTRUST, false),
    AMOUNT65("amount65", DebtLoanTypeEnum.ENTRUST, true),
    AMOUNT66("amount66", DebtLoanTypeEnum.OTHER, false),
    AMOUNT67("amount67", DebtLoanTypeEnum.OTHER, true);

    private final String key;
    private final DebtLoanTypeEnum type;
    private final boolean innerUnit;

    DebtLoanAmountFieldEnum(String key, DebtLoanTypeEnum type, boolean innerUnit) {
        this.key = key;
        this.type = type;
        this.innerUnit = innerUnit;
    }

    public String getKey() {
        return key;
    }

    /**
     * The loantype code of the column.
     */
    public String getLoanType() {
        return type.getCode();
    }

    public boolean isInnerUnit() {
        return innerUnit;
    }

    /**
     * The column of the loan type and creditor side, or null when the type is null.
     */
    public static DebtLoanAmountFieldEnum getByType(DebtLoanTypeEnum type, boolean innerUnit) {
        for (DebtLoanAmountFieldEnum value : values()) {
            if (value.type == type && value.innerUnit == innerUnit) {
                return value;
            }
        }
        return null;
    }

    public static Set<String> getAllKeys() {
        Set<String> keys = new LinkedHashSet<>(8);
        for (DebtLoanAmountFieldEnum value : values()) {
            keys.add(value.key);
        }
        return keys;
    }

    /**
     * The column with the given key, or null when there is none.
     */
    public static DebtLoanAmountFieldEnum getAmountFieldByKey(String key) {
        for (DebtLoanAmountFieldEnum value : values()) {
            if (value.key.equals(key)) {
                return value;
            }
        }
        return null;
    }
}
