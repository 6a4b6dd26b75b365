/*
 * How a sync schema fills a model measure (measuremapentry.selecttype): from a source field, or
 * by a condition over the source row.
 */
package kd.fi.psa.common.base.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

public enum SelectTypeEnum {
    MEASUREFIELD("1", "取值字段"),
    CONDITION("2", "条件取值");

    private final String code;
    private final String name;

    SelectTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public ComboItem toComboItem() {
        return new ComboItem(new LocaleString(ResManager.loadKDString(name, "SelectTypeEnum_" + code, "fi-psa-common")), code);
    }
}
