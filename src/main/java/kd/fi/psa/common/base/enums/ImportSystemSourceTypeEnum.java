/*
 * Systems a model's data can be imported from, each with the table that maps the system's
 * dimensions onto the analysis system's and the fields read from it. The code is that of the
 * matching data source type.
 */
package kd.fi.psa.common.base.enums;

public enum ImportSystemSourceTypeEnum {
    BCM("BCM", "psa_cmdimmapping"),
    EPM("EPM", "psa_epmdimmapping");

    private static final String SELECT_FIELDS = "id,analysis_system,immodel,dimension,imdimnumber,imdimname";

    private final String code;
    private final String dimmappingTable;

    ImportSystemSourceTypeEnum(String code, String dimmappingTable) {
        this.code = code;
        this.dimmappingTable = dimmappingTable;
    }

    public String getCode() {
        return code;
    }

    public String getDimmappingTable() {
        return dimmappingTable;
    }

    public String getSelectFields() {
        return SELECT_FIELDS;
    }

    /**
     * The system with the given code, or null when there is none.
     */
    public static ImportSystemSourceTypeEnum getEnum(String code) {
        for (ImportSystemSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
