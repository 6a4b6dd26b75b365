/*
 * Types of a data source (psa_datasourceconfig.datasource_type): the consolidation and planning
 * OLAP sources, the general-ledger and inventory period balances, and the entity sources (a
 * temporary table, vouchers and business vouchers). The code is the constant's name. The form
 * id is the host form the source reads, where one is named.
 */
package kd.fi.psa.common.base.enums;

public enum DataSourceTypeEnum {
    BCM(null),
    EPM(null),
    GLBALANCE("gl_balance"),
    INV_PERIODBALANCE(null),
    TEMPPORARY(null),
    VOUCHER(null),
    BIZVOUCHER(null);

    private final String formId;

    DataSourceTypeEnum(String formId) {
        this.formId = formId;
    }

    public String getCode() {
        return name();
    }

    public String getFormId() {
        return formId;
    }

    /**
     * The type with the given code, or null when there is none.
     */
    public static DataSourceTypeEnum getEnum(String code) {
        for (DataSourceTypeEnum value : values()) {
            if (value.getCode().equals(code)) {
                return value;
            }
        }
        return null;
    }
}
