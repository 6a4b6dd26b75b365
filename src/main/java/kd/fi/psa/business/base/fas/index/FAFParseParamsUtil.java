/*
 * Turns the values of a date dimension into a range QFilter on that dimension's number;
 * parseParams uses it for date-typed dimensions.
 */
package kd.fi.psa.business.base.fas.index;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.fas.dto.FAFDateRange;

public class FAFParseParamsUtil {

    /**
     * Element 0 is the start and element 1 the end, each converted by the dimension's data type. A
     * missing or null bound stays null, and extra elements are ignored. Example: [d1] gives a
     * range from d1 with no end. A non-array value throws an error naming the dimension and the
     * value.
     */
    public static QFilter createBetweenAndQFilter(Dimension dimension, Object variable) {
        Date startDate = null, endDate = null;
        if(variable.getClass().isArray()) {
            Object[] objs = (Object[]) variable;
            if(objs.length > 0 && objs[0] != null) startDate = (Date) dimension.getDataType().convertValue(objs[0]);
            if(objs.length > 1 && objs[1] != null) endDate = (Date) dimension.getDataType().convertValue(objs[1]);
            FAFDateRange dateRange = new FAFDateRange(startDate, endDate);
            return FAFUtils.timeSection(dimension.getNumber(), dateRange);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString( "维度“%1$s”参数设置错误：%2$s。", "FAFParseParamsUtil_2", "fi-psa-business", new Object[0] ), dimension.getName(), variable));
        }
    }

}
