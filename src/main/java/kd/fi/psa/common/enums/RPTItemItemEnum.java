/*
 * Report items of the AI financial report, by report item number, each in its statement group
 * ("balance", "income" or "cashflow"). A total item is always kept in the balance-sheet list.
 * The report names only the balance-sheet total of assets, BS41.
 */
package kd.fi.psa.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum RPTItemItemEnum {
    BS41("BS41", "balance", true);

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
