/*
 * Report items of the AI financial report, by report item number, each in its statement group
 * ("balance", "income" or "cashflow"). A total item is always kept in the balance-sheet list.
 * Items are numbered by statement: BS balance sheet (BS41 the total of assets), IS income statement,
 * CF cash-flow statement.
 */
package kd.fi.psa.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum RPTItemItemEnum {
    BS01("BS01", "balance", false),
    BS02("BS02", "balance", false),
    BS41("BS41", "balance", true),
    IS01("IS01", "income", false),
    IS02("IS02", "income", false),
    CF01("CF01", "cashflow", false),
    CF02("CF02", "cashflow", false);

    private final String value;
    private final String group;
    private final boolean total;

    RPTItemItemEnum(String value, String group, boolean total) {
        this.value = value;
        this.group = group;
        this.total = total;
    }

    public String getValue() {
        return value;
    }

    public static List<String> getTotalValues() {
        List<String> values = new ArrayList<>(8);
        for (RPTItemItemEnum item : values()) {
            if (item.total) {
                values.add(item.value);
            }
        }
        return values;
    }

    public static List<String> getGroupValues(String group) {
        List<String> values = new ArrayList<>(8);
        for (RPTItemItemEnum item : values()) {
            if (item.group.equals(group)) {
                values.add(item.value);
            }
        }
        return values;
    }
}
