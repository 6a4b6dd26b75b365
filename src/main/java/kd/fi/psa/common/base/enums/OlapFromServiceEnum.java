/*
 * The OLAP services data can be fetched from: consolidation (BCM) and planning (EPM). The code is
 * that of the matching data source type; the data source code names the service's application.
 */
package kd.fi.psa.common.base.enums;

public enum OlapFromServiceEnum {
    BCM("BCM", "bcm"),
    EPM("EPM", "epm");

    private final String code;
    private final String datasourcecode;

    OlapFromServiceEnum(String code, String datasourcecode) {
        this.code = code;
        this.datasourcecode = datasourcecode;
    }

    public String getCode() {
        return code;
    }

    public String getDatasourcecode() {
        return datasourcecode;
    }

    /**
     * The service with the given code, or null when there is none.
     */
    public static OlapFromServiceEnum getEnum(String code) {
        for (OlapFromServiceEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
