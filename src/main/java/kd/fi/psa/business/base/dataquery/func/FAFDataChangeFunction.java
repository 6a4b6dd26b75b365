/*
 * Map step that coerces selected columns to the types named in a field-to-type map. The
 * constructor builds the output schema by copying each input field, retypes the fields listed in
 * the map, and stores the result as the source meta. map then walks that same field order over
 * each row's values and converts the listed columns, mostly by parsing their string form. A value
 * that fails to convert either aborts the step with a business exception naming the field, when
 * throwException is set, or is replaced by null.
 */
package kd.fi.psa.business.base.dataquery.func;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

public class FAFDataChangeFunction extends MapFunction {
    private static final Log logger = LogFactory.getLog(FAFDataChangeFunction.class);
    private static final long serialVersionUID = 1L;
    // 需要进行转换的字段名及类型
    private final Map<String, DataServiceTypeEnum> changeFieldTypeMap;
    private Map<String, String> fieldNameMap;
    /**
     * DATE and DATETIME string parsing both need the full pattern including seconds, so a
     * date-only string without the HH:mm:ss part fails to parse and takes the failure path.
     */
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Defaults to false, so the two-argument constructor turns conversion failures into nulls
     * without logging them.
     */
    private boolean throwException = false;

    /**
     * fieldNameMap supplies display names for the error message; when it is null, the raw field
     * name is used instead.
     */
    public FAFDataChangeFunction(RowMeta rowMeta, Map<String, DataServiceTypeEnum> changeFieldTypeMap, Map<String, String> fieldNameMap, boolean throwException) {
        this(rowMeta, changeFieldTypeMap);
        this.fieldNameMap = fieldNameMap;
        this.throwException = throwException;
    }

    public FAFDataChangeFunction(RowMeta rowMeta, Map<String, DataServiceTypeEnum> changeFieldTypeMap) {
        this.changeFieldTypeMap = changeFieldTypeMap;
        Field[] fields = rowMeta.getFields();
        List<Field> fieldsList = new ArrayList<>(10);
        for (Field field : fields) {
            Field copyfield = field.copy();
            String name = copyfield.getName();
            if (changeFieldTypeMap.get(name) != null) {
                switch (changeFieldTypeMap.get(name)) {
                    case STRING:
                        copyfield.setDataType(DataType.StringType);
                        break;
                    case INT:
                        copyfield.setDataType(DataType.IntegerType);
                        break;
                    case NUMBER:
                        copyfield.setDataType(DataType.BigDecimalType);
                        break;
                    case DATE:
                        copyfield.setDataType(DataType.DateType);
                        break;
                    case DATETIME:
                        copyfield.setDataType(DataType.TimestampType);
                        break;
                    case BOOLEAN:
                        copyfield.setDataType(DataType.BooleanType);
                        break;
                    default:
                        break;
                }
            }
            fieldsList.add(copyfield);
        }
        // The retyped meta replaces the source meta, so map and getResultRowMeta both see the
        // converted types, while field positions still match the input row.
        this.setSourceRowMeta(new RowMeta(fieldsList.toArray(new Field[0])));
    }

    @Override
    public Object[] map(Row row) {
        Object[] rowValues = ((AbstractRow) row).values();
        // With no fields to convert, rows pass through untouched.
        if (changeFieldTypeMap == null || changeFieldTypeMap.isEmpty()) {
            return rowValues;
        }
        Field[] fields = this.sourceRowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String name = field.getName();
            // Fields absent from the map, or mapped to a type that has no case below, keep their
            // value.
            if (changeFieldTypeMap.get(name) != null) {
                Object rowValue = rowValues[i];
                if (rowValue == null) {
                    continue; // 值为空时，不必进行处理
                }
                try {
                    switch (changeFieldTypeMap.get(name)) {
                        case STRING:
                            rowValues[i] = rowValue.toString();
                            break;
                        case INT:
                            // Parses the string form, so a decimal such as "12.0", or a number
                            // beyond int range, throws and takes the failure path.
                            rowValues[i] = Integer.parseInt(rowValue.toString());
                            break;
                        case NUMBER:
                            // Built from toString, so a Double 0.1 becomes BigDecimal 0.1 rather
                            // than its exact binary expansion.
                            rowValues[i] = new BigDecimal(rowValue.toString());
                            break;
                        case DATE:
                            LocalDateTime localDate;
                            // A Timestamp is converted directly; anything else must match the
                            // formatter. Either way the time is reset to 00:00:00, so 13:45:10
                            // becomes midnight of the same day, read in the JVM's default zone.
                            if (rowValues[i] instanceof Timestamp) {
                                localDate = ((Timestamp) rowValues[i]).toLocalDateTime();
                            } else {
                                localDate = LocalDateTime.parse(rowValues[i].toString(), formatter);
                            }
                            LocalDateTime with = localDate.with(LocalTime.of(0, 0, 0));
                            rowValues[i] = Timestamp.from(with.atZone(ZoneId
                                    .systemDefault())
                                    .toInstant());
                            break;
                        case DATETIME:
                            // As in DATE, a Timestamp is converted directly; anything else is
                            // parsed from its string form with the formatter.
                            LocalDateTime localDateTime = rowValues[i] instanceof Timestamp ? ((Timestamp) rowValues[i]).toLocalDateTime() : LocalDateTime.parse(rowValues[i].toString(), formatter);
                            rowValues[i] = Timestamp.from(localDateTime.atZone(ZoneId.systemDefault())
                                    .toInstant());
                            break;
                        case BOOLEAN:
                            // parseBoolean never throws: only "true", in any letter case, gives
                            // true, and anything else gives false.
                            rowValues[i] = Boolean.parseBoolean(rowValue.toString());
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // When failures are not thrown, the bad value is set to null so that the row
                    // still fits its declared type.
                    if (throwException) {
                        logger.error("fi-psa-dataservice FAFDataChangeFunction:"
                                + ExceptionUtils.getExceptionStackTraceMessage(e));
                        throw new KDBizException(new ErrorCode("", String.format(ResManager.loadKDString("保存失败，“%S”字段的数据类型转换失败，请修改数据类型。","FAFDataChangeFunction_0","fi-psa-business", new Object[0]), fieldNameMap == null  ? name : fieldNameMap.get(name))),
                                e.getMessage(),
                                e);
                    }
                    rowValues[i] = null;
                }
            }
        }
        return rowValues;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.sourceRowMeta;
    }
}
