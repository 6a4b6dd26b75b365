// Stand-in for the host platform: the type of a DataSet field, with the Java class its values take
// and the column type that the embedded database gives it when it evaluates expressions.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", "varchar");
    public static final DataType LongType = new DataType("Long", "bigint");
    public static final DataType IntegerType = new DataType("Integer", "integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal", "decfloat(34)");
    public static final DataType DoubleType = new DataType("Double", "double precision");
    public static final DataType BooleanType = new DataType("Boolean", "boolean");
    public static final DataType DateType = new kd.bos.algo.datatype.DateType("Date", "timestamp");
    public static final DataType TimestampType = new DataType("Timestamp", "timestamp");

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private final String name;
    private final String columnType;

    protected DataType(String name, String columnType) {
        this.name = name;
        this.columnType = columnType;
    }

    /** The name of the type: "String", "Long", "Integer", "BigDecimal", "Double", "Boolean", "Date", "Timestamp". */
    public String getSql() {
        return name;
    }

    /** The embedded database's column type for values of this type. */
    String getColumnType() {
        return columnType;
    }

    public Object convertValue(Object value) {
        return convertValue(this, value);
    }

    /** The value as this type's Java class; null stays null. */
    public static Object convertValue(DataType type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        if (type == StringType) {
            return value.toString();
        }
        if (type == LongType) {
            return value instanceof Long ? value : toBigDecimal(value).longValue();
        }
        if (type == IntegerType) {
            return value instanceof Integer ? value : toBigDecimal(value).intValue();
        }
        if (type == BigDecimalType) {
            BigDecimal decimal = toBigDecimal(value);
            return decimal.scale() < 0 ? decimal.setScale(0) : decimal;
        }
        if (type == DoubleType) {
            return value instanceof Double ? value : toBigDecimal(value).doubleValue();
        }
        if (type == BooleanType) {
            return toBoolean(value);
        }
        if (type == DateType) {
            if (value instanceof java.sql.Date) {
                // a day from a date column, as a plain date
                return new Date(((Date) value).getTime());
            }
            return value instanceof Date ? value : toDate(value);
        }
        if (type == TimestampType) {
            if (value instanceof Timestamp) {
                return value;
            }
            return new Timestamp(toDate(value).getTime());
        }
        return value;
    }

    /** The type of a java.sql.Types column type. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimalType;
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DoubleType;
            case Types.BOOLEAN:
            case Types.BIT:
                return BooleanType;
            case Types.DATE:
                return DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return TimestampType;
            default:
                return StringType;
        }
    }

    static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return new BigDecimal(value.toString().trim());
    }

    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) value);
        }
        String text = value.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new AlgoException("cannot convert '" + text + "' to a date");
    }

    @Override
    public String toString() {
        return name;
    }
}
