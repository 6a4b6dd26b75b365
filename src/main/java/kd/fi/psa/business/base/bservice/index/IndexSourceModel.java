/*
 * Describes a data source for an index: its entity number, dimensions, measures, org and period
 * fields, and whether its table exists. Only getModelType must be implemented. The other lookups
 * default to throwing KDBizException, to a primary key of 0L, or to a missing table. The derived
 * helpers build on getDimensions and getMeasures, so an implementation must override those before
 * the helpers work.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;
import kd.fi.psa.common.data.BusinessDynamic;

/**
 * 指标数据源模型接口
 */
public interface IndexSourceModel {

    String getModelType();

    default Long getID() {
        return (Long) getPkValue();
    }

    default Object getPkValue() {
        return 0L;
    }

    default String getEntitynumber() {
        throw new KDBizException("not Override getEntitynumber.");
    }

    default boolean exsitTable() {
        return false;
    }

    default Set<Object> getDimensionPkIds() {
        return getDimensions().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }

    default Set<Object> getMeasurePkIds() {
        return getMeasures().stream().map(BusinessDynamic::getPkValue).collect(Collectors.toSet());
    }

    default List<Dimension> getDimensions() {
        throw new KDBizException("not Override getDimensions.");
    }

    default List<Measure> getMeasures() {
        throw new KDBizException("not Override getMeasures.");
    }

    /**
     * Dimension numbers come first, then measure numbers; calculated measures are added only when
     * containCalcMeasure is true, and the LinkedHashSet keeps that order while dropping any number
     * seen twice.
     */
    default Set<String> getAllFields(boolean containCalcMeasure) {
        List<Dimension> dimensions = getDimensions();
        Set<String> set = new LinkedHashSet<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            set.add(dimension.getNumber());
        }
        List<Measure> measures = getMeasures();
        for (Measure measure : measures) {
            if (!measure.isCalc()) {
                set.add(measure.getNumber());
            } else if (containCalcMeasure) {
                set.add(measure.getNumber());
            }
        }

        return set;
    }

    default Dimension getOrgField() {
        throw new KDBizException("not Override getOrgField.");
    }

    default Dimension getPeriodField() {
        throw new KDBizException("not Override getPeriodField.");
    }

    default QFilter getDimensionQFilter(String fieldKey) {
        String key = fieldKey;
        // The last dotted segment is dropped, so "org.number" looks up "org" and "a.b.c" looks up
        // "a.b"; a key without a dot is used as is, and the first dimension with that number
        // supplies the filter.
        if (fieldKey.contains(".")) {
            key = fieldKey.substring(0, fieldKey.lastIndexOf('.'));
        }

        List<Dimension> dimensions = getDimensions();
        for (Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getNumber(), key)) {
                return dimension.getOriginQFilter(true);
            }
        }

        return null;
    }
}
