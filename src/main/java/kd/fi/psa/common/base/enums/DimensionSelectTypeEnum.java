/*
 * How a sync schema fills a model dimension (dimensionmapentry.dimensionselecttype): straight from
 * a source field, through a mapping relationship of the source value, with a constant, or through
 * a mapping from another dimension.
 */
package kd.fi.psa.common.base.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

public enum DimensionSelectTypeEnum {
    SOURCE_DIMENSION("1", "源维度"),
    MAPPING("2", "映射关系"),
    CONSTANT("3", "常量"),
    MAPPING_DIM("4", "映射维度");

    private final String code;
    private final String name;

    DimensionSelectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Whether the select type takes the value through a mapping relationship (MAPPING or MAPPING_DIM).
     */
    public static boolean isMapping(String code) {
        return MAPPING.code.equals(code) || MAPPING_DIM.code.equals(code);
    }

    public ComboItem toComboItem() {
        return new ComboItem(new LocaleString(ResManager.loadKDString(name, "DimensionSelectTypeEnum_" + code, "fi-psa-common")), code);
    }
}
