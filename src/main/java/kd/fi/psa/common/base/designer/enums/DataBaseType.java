/*
 * Where a model's tables live (psa_analysismodel.databasetype): the platform's default database,
 * or ClickHouse. Index models always use the default database (DEFAULT_INDEX). getEnum reads a
 * model record; a model without a known type is on the default database.
 */
package kd.fi.psa.common.base.designer.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum DataBaseType {
    DEFAULT("0", new MultiLangEnumBridge("默认数据库", "DataBaseType_0", "fi-psa-common")),
    ClickHouse("1", new MultiLangEnumBridge("ClickHouse", "DataBaseType_1", "fi-psa-common")),
    DEFAULT_INDEX("2", new MultiLangEnumBridge("默认数据库", "DataBaseType_2", "fi-psa-common"));

    private final String code;
    private final MultiLangEnumBridge text;

    DataBaseType(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text.loadKDString();
    }

    public boolean eq(DataBaseType other) {
        return this == other;
    }

    public static DataBaseType getEnum(DynamicObject model) {
        if (ClickHouse.code.equals(model.getString("databasetype"))) {
            return ClickHouse;
        }
        return DEFAULT;
    }
}
