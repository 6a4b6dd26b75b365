/*
 * Types of a dimension (psa_dimension.dimensiontype): base data, assistant data, enumeration,
 * other (text), period and date. eq compares the type itself; eqScene compares the kind of field
 * the type is stored in, where a period is a base-data reference like DATABASE. Both accept a
 * code, a constant, or a psa_dimension record (read through its dimensiontype).
 */
package kd.fi.psa.common.base.enums;

import kd.bos.dataentity.entity.DynamicObject;

public enum FAFDimensionTypeEnum {
    DATABASE("1"),
    ASSISTANTDATA("2"),
    DENUMS("3"),
    OTHER("4"),
    PERIOD("5"),
    DATE("6");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean eq(Object type) {
        return this == toEnum(type);
    }

    public boolean eqScene(Object type) {
        FAFDimensionTypeEnum other = toEnum(type);
        return other != null && this.scene() == other.scene();
    }

    private FAFDimensionTypeEnum scene() {
        return this == PERIOD ? DATABASE : this;
    }

    private static FAFDimensionTypeEnum toEnum(Object type) {
        if (type instanceof FAFDimensionTypeEnum) {
            return (FAFDimensionTypeEnum) type;
        }
        if (type instanceof DynamicObject) {
            return getEnum(((DynamicObject) type).getString("dimensiontype"));
        }
        return type == null ? null : getEnum(type.toString());
    }

    /**
     * The type with the given code, or null when there is none.
     */
    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
