/*
 * The value types a data-service field can be converted to (FAFDataChangeFunction) and described
 * with to the analysis (Qing) side. getQingFieldType answers the type of a field from its code,
 * getQingFieldTypeByRpFieldType from the type of a report column; both answer a type code, STRING
 * when the type is unknown.
 */
package kd.fi.psa.common.enums;

public enum DataServiceTypeEnum {
    STRING("string"),
    INT("int"),
    NUMBER("number"),
    DATE("date"),
    DATETIME("datetime"),
    BOOLEAN("boolean");

    private final String code;

    DataServiceTypeEnum(String code) {
        this.code = code;
    }

    /**
     * The type with the given code, or null when there is none.
     */
    public static DataServiceTypeEnum getEnum(String code) {
        for (DataServiceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    public static String getQingFieldType(String code) {
        DataServiceTypeEnum type = getEnum(code);
        return (type == null ? STRING : type).code;
    }

    /** A report column's type ("decimal", "integer", "date", "text", "basedata", ...) as a type code. */
    public static String getQingFieldTypeByRpFieldType(String rpFieldType) {
        switch (rpFieldType) {
            case "decimal":
                return NUMBER.code;
            case "integer":
                return INT.code;
            case "date":
                return DATE.code;
            default:
                return STRING.code;
        }
    }
}
