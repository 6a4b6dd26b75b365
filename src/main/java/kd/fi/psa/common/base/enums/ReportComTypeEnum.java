/*
 * Company types of the published financial statements, which decide the layout of a crawled
 * balance sheet or cash-flow statement. The name is the key the statement strategies are
 * registered under.
 */
package kd.fi.psa.common.base.enums;

public enum ReportComTypeEnum {
    GENERAL_ENTERPRISES("一般企业"),
    SECURITIES_COMPANIES("证券公司"),
    COMMERCIAL_BANKS("商业银行"),
    INSURANCE_COMPANIES("保险公司");

    private final String name;

    ReportComTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
