/*
 * Source bill types of a guarantee use record (gm_guaranteeuse.gsrcbilltype) that the guarantee
 * reports read: loans, bond loans, letters of credit, debt registers and financing-lease receipts.
 * The loan values form the loan group of the report; the financing values are those whose use
 * counts as financing.
 */
package kd.fi.psa.common.enums;

import java.util.LinkedHashSet;
import java.util.Set;

public enum GuaDebtBillTypeEnum {
    LOANBILL("cfm_loanbill", true, true),
    LOANBILL_BOND("cfm_loanbill_bond", true, true),
    LETTERCREDIT("lc_lettercredit", false, true),
    DEBT_REGISTER("gm_debt_register", false, false),
    RECEIPTBILL("fl_receiptbill", false, true);

    private final String value;
    private final boolean loan;
    private final boolean finance;

    GuaDebtBillTypeEnum(String value, boolean loan, boolean finance) {
        this.value = value;
        this.loan = loan;
        this.finance = finance;
    }

    public String getValue() {
        return value;
    }

    public static Set<String> getLoanValues() {
        Set<String> values = new LinkedHashSet<>(4);
        for (GuaDebtBillTypeEnum typeEnum : values()) {
            if (typeEnum.loan) {
                values.add(typeEnum.value);
            }
        }
        return values;
    }

    public static Set<String> getFinanceValues() {
        Set<String> values = new LinkedHashSet<>(8);
        for (GuaDebtBillTypeEnum typeEnum : values()) {
            if (typeEnum.finance) {
                values.add(typeEnum.value);
            }
        }
        return values;
    }
}
