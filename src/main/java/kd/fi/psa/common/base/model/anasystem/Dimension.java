/*
 * A dimension of an analysis system (a psa_dimension record). Base-data, assistant-data and period
 * dimensions hold the id of a record of their source entity (Long values); a date dimension holds
 * dates and the others text. parseDimPKValue turns a value given for the dimension into the value
 * its column holds.
 */
package kd.fi.psa.common.base.model.anasystem;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.fi.psa.common.data.BusinessDynamic;
import kd.fi.psa.common.enums.DimensionTypeEnum;

public class Dimension extends BusinessDynamic {
    private static final long serialVersionUID = 1L;

    public Dimension(DynamicObject dynamic) {
        super(dynamic);
    }

    public Long getId() {
        return dynamic.getLong("id");
    }

    public DimensionTypeEnum getDimensionType() {
        return DimensionTypeEnum.getEnum(dynamic.getString("dimensiontype"));
    }

    /** The entity whose records a base-data, period or assistant-data dimension holds; null for the others. */
    public String getSrcEntityNum() {
        DimensionTypeEnum type = getDimensionType();
        if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.PERIOD) {
            return dynamic.getString("dimensionsource_id");
        }
        if (type == DimensionTypeEnum.ASSISTANTDATA) {
            return "bos_assistantdata_detail";
        }
        return null;
    }

    /** The property that names a record of the source entity; null for a dimension without one. */
    public String getNameProperty() {
        String entity = getSrcEntityNum();
        if (entity == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        return type instanceof BasedataEntityType ? ((BasedataEntityType) type).getNameProperty() : "name";
    }

    public DataType getDataType() {
        DimensionTypeEnum type = getDimensionType();
        if (type != null && type.isDataBaseType()) {
            return DataType.LongType;
        }
        if (type == DimensionTypeEnum.DATE) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    public Object parseDimPKValue(Object value) {
        if (value == null) {
            return null;
        }
        DataType dataType = getDataType();
        if (dataType == DataType.LongType) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (dataType == DataType.DateType) {
            if (value instanceof Date) {
                return new Timestamp(((Date) value).getTime());
            }
            try {
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(value.toString()).getTime());
            } catch (ParseException e) {
                throw new KDBizException(String.format("维度“%1$s”的值“%2$s”不是日期。", getNumber(), value));
            }
        }
        return value.toString();
    }
}
