/*
 * A dimension of an analysis system (psa_dimension). Its type decides the type of its members'
 * values: a reference to a base-data record (base data, assistant data, period) is an id, a date
 * dimension's members are dates, the others' text. A base-data dimension names its source entity
 * (dimensionsource_id) and, for accounting periods, the period type its members belong to
 * (group_id). A filter value list is kept as text, a JSON array or comma-separated.
 */
package kd.fi.psa.business.base.bservice.system;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.data.BusinessDynamic;

public class Dimension extends BusinessDynamic {
    private static final long serialVersionUID = 1L;

    public Dimension(DynamicObject dynamic) {
        super(dynamic);
    }

    public static Dimension create(Object pk) {
        if (pk instanceof DynamicObject) {
            return new Dimension((DynamicObject) pk);
        }
        return new Dimension(BusinessDataServiceHelper.loadSingleFromCache(pk, "psa_dimension"));
    }

    public Long getID() {
        return (Long) getPkValue();
    }

    public String getDimensionType() {
        return getDynamic().getString("dimensiontype");
    }

    public boolean isDate() {
        return FAFDimensionTypeEnum.DATE.eq(getDimensionType());
    }

    /**
     * The dimension's type code, which tells a date period from a period of records.
     */
    public String getPeriodType() {
        return getDimensionType();
    }

    public DataType getDataType() {
        String type = getDimensionType();
        if (FAFDimensionTypeEnum.DATE.eq(type)) {
            return DataType.DateType;
        }
        if (FAFDimensionTypeEnum.DATABASE.eqScene(type) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(type)) {
            return DataType.LongType;
        }
        return DataType.StringType;
    }

    public String getBaseEntityNumber() {
        return getDynamic().getString("dimensionsource_id");
    }

    public Object getGroupID() {
        return getDynamic().get("group_id");
    }

    public String[] parseFilterValues(String tag) {
        if (StringUtils.isEmpty(tag)) {
            return new String[0];
        }
        String text = tag.trim();
        if (text.startsWith("[")) {
            return JSON.parseArray(text, String.class).toArray(new String[0]);
        }
        return text.split(",");
    }

    /**
     * The filter that keeps the dimension's own members of its source (null when every record is
     * one).
     */
    public QFilter getOriginQFilter(boolean onlyEnable) {
        return ModelBusinessServiceHelper.getQFilterByDimension(getDynamic());
    }
}
