/*
 * Versions of an analysis model's table layout (psa_analysismodel.version). A model saved now is
 * of the new version, "1".
 */
package kd.fi.psa.common.base.enums;

public enum ModelVersionEnum {
    new_version("1");

    private final String code;

    ModelVersionEnum(String code) {
        this.code = code;
    }

    public String getCodeStr() {
        return code;
    }
}
