/*
 * Guarantee methods as they appear in a contract's comma-joined guaranteeway text (ensure,
 * ensuamt, mortgage, pledge; each is also the prefix of the method's amount column). The reports
 * name only the security-deposit method, which they leave out of the guarantee totals.
 */
package kd.fi.psa.common.enums;

public enum GuaranteeWayEntityEnum {
    ENSUAMT("ensuamt");

    private final String value;

    GuaranteeWayEntityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
