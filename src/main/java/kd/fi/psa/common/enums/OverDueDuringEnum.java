/*
 * Overdue duration bands of a performance plan (overduedur, deliveroverduedur), by whole days
 * overdue: up to 30, up to 90, up to 180, up to 365, and more than a year. A count of 0 (due less
 * than a day ago) falls in the first band.
 */
package kd.fi.psa.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum OverDueDuringEnum {
    WITHIN_30_DAYS("1", 30, new MultiLangEnumBridge("30天以内", "OverDueDuringEnum_0", "fi-psa-common")),
    WITHIN_90_DAYS("2", 90, new MultiLangEnumBridge("31-90天", "OverDueDuringEnum_1", "fi-psa-common")),
    WITHIN_180_DAYS("3", 180, new MultiLangEnumBridge("91-180天", "OverDueDuringEnum_2", "fi-psa-common")),
    WITHIN_365_DAYS("4", 365, new MultiLangEnumBridge("181-365天", "OverDueDuringEnum_3", "fi-psa-common")),
    OVER_ONE_YEAR("5", Integer.MAX_VALUE, new MultiLangEnumBridge("1年以上", "OverDueDuringEnum_4", "fi-psa-common"));

    private final String value;
    private final int maxDays;
    private final MultiLangEnumBridge text;

    OverDueDuringEnum(String value, int maxDays, MultiLangEnumBridge text) {
        this.value = value;
        this.maxDays = maxDays;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text.loadKDString();
    }

    public static OverDueDuringEnum getEnumByDay(int days) {
        for (OverDueDuringEnum value : values()) {
            if (days <= value.maxDays) {
                return value;
            }
        }
        return OVER_ONE_YEAR;
    }
}
