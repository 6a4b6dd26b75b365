/*
 * A dimension an attribution analyses or filters by, as the analysis system defines it.
 */
package kd.fi.psa.business.base.fas.model;

import java.io.Serializable;

import kd.bos.algo.DataType;
import kd.fi.psa.common.base.model.anasystem.Dimension;

/**
 * Wraps an analysis-system Dimension and exposes its id, number, name, source entity, name
 * property and data type. Each getter reads the wrapped Dimension on every call rather than a copy
 * taken at construction.
 */
public class AttributionDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Dimension dimension;

    public AttributionDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    /**
     * Every getter, this one included, throws NullPointerException if the constructor was given a
     * null dimension.
     */
    public Long getDimId() {
        return dimension.getId();
    }

    public String getDimNumber() {
        return dimension.getNumber();
    }

    public String getDimName() {
        return dimension.getName();
    }

    public String getSrcEntityNum() {
        return dimension.getSrcEntityNum();
    }

    public String getNameProperty() {
        return dimension.getNameProperty();
    }

    public DataType getDataType() {
        return dimension.getDataType();
    }
}
