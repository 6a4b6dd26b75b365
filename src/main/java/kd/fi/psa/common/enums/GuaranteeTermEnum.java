/*
 * Term bands of a guarantee contract. The index is the band's sort key (termsort, overdue is -1),
 * the number is the value stored in the term column and the text is the band's caption. matchExp
 * reads a difference such as "1y2m3d" (zero parts left out) and gives its band: up to one year
 * inclusive, then up to three, up to five, and above five years. A text that is empty or not of
 * that form gives UNKNOWN.
 */
package kd.fi.psa.common.enums;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum GuaranteeTermEnum {
    OVERDUE(-1, "overdue", new MultiLangEnumBridge("逾期", "GuaranteeTermEnum_0", "fi-psa-common")),
    IN_ONEYEAR(0, "in_oneyear", new MultiLangEnumBridge("1年以内", "GuaranteeTermEnum_1", "fi-psa-common")),
    ONEYEAR_TO_THREEEYEAR(1, "oneyear_to_threeeyear", new MultiLangEnumBridge("1年-3年", "GuaranteeTermEnum_2", "fi-psa-common")),
    THREEEYEAR_TO_FIVEYEAR(2, "threeeyear_to_fiveyear", new MultiLangEnumBridge("3年-5年", "GuaranteeTermEnum_3", "fi-psa-common")),
    MORE_THEN_FIVEYEAR(3, "more_then_fiveyear", new MultiLangEnumBridge("5年以上", "GuaranteeTermEnum_4", "fi-psa-common")),
    UNKNOWN(4, "unknown", new MultiLangEnumBridge("未知", "GuaranteeTermEnum_5", "fi-psa-common"));

    private static final Pattern EXP = Pattern.compile("^(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?$");

    private final int index;
    private final String number;
    private final MultiLangEnumBridge text;

    GuaranteeTermEnum(int index, String number, MultiLangEnumBridge text) {
        this.index = index;
        this.number = number;
        this.text = text;
    }

    public int getIndex() {
        return index;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getText() {
        return text;
    }

    public static GuaranteeTermEnum matchExp(String exp) {
        if (exp == null || exp.isEmpty()) {
            return UNKNOWN;
        }
        Matcher matcher = EXP.matcher(exp);
        if (!matcher.matches()) {
            return UNKNOWN;
        }
        int years = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
        boolean rest = matcher.group(2) != null || matcher.group(3) != null;
        if (years < 1 || (years == 1 && !rest)) {
            return IN_ONEYEAR;
        }
        if (years < 3 || (years == 3 && !rest)) {
            return ONEYEAR_TO_THREEEYEAR;
        }
        if (years < 5 || (years == 5 && !rest)) {
            return THREEEYEAR_TO_FIVEYEAR;
        }
        return MORE_THEN_FIVEYEAR;
    }
}
