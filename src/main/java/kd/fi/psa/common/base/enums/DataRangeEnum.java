/*
 * Data ranges of a model data query; a query without one covers all data.
 */
package kd.fi.psa.common.base.enums;

public enum DataRangeEnum {
    ALL("all");

    private final String code;

    DataRangeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
