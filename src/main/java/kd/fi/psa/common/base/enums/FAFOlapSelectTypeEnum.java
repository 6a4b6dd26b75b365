/*
 * How an OLAP extraction selects a source dimension. Under TRANS_TYPE several source dimensions
 * are folded into a single value column. The code follows the dimension select types, where 4
 * maps a source dimension onto a model dimension.
 */
package kd.fi.psa.common.base.enums;

public enum FAFOlapSelectTypeEnum {
    TRANS_TYPE(4);

    private final int code;

    FAFOlapSelectTypeEnum(int code) {
        this.code = code;
    }

    public int getIntCode() {
        return code;
    }
}
