/*
 * Maturity bands of the financing report, in column order (overdue, overdue_1m, overdue_3m,
 * overdue_1y, overdue_2y, overdue_3y). Each rule takes the days from today to the due date:
 * negative is overdue, then under one month (30 days), under three months (90), under one year
 * (365), under two years (730), and two years or more.
 */
package kd.fi.psa.common.enums;

import java.util.function.Function;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum OverdueCategory {
    OVERDUE(new MultiLangEnumBridge("已逾期", "OverdueCategory_0", "fi-psa-common"), Long.MIN_VALUE, 0L),
    IN_ONE_MONTH(new MultiLangEnumBridge("1个月以内", "OverdueCategory_1", "fi-psa-common"), 0L, 30L),
    ONE_TO_THREE_MONTHS(new MultiLangEnumBridge("1-3个月", "OverdueCategory_2", "fi-psa-common"), 30L, 90L),
    THREE_MONTHS_TO_ONE_YEAR(new MultiLangEnumBridge("3个月-1年", "OverdueCategory_3", "fi-psa-common"), 90L, 365L),
    ONE_TO_TWO_YEARS(new MultiLangEnumBridge("1-2年", "OverdueCategory_4", "fi-psa-common"), 365L, 730L),
    MORE_THAN_TWO_YEARS(new MultiLangEnumBridge("2年以上", "OverdueCategory_5", "fi-psa-common"), 730L, Long.MAX_VALUE);

    private final MultiLangEnumBridge name;
    private final long from;
    private final long to;

    OverdueCategory(MultiLangEnumBridge name, long from, long to) {
        this.name = name;
        this.from = from;
        this.to = to;
    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * True for a day count in [from, to); the last band has no upper bound.
     */
    public Function<Long, Boolean> getRule() {
        return days -> days >= from && (to == Long.MAX_VALUE || days < to);
    }
}
