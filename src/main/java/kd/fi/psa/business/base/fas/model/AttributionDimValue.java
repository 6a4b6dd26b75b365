/*
 * One value of an attribution dimension, with its display name.
 */
package kd.fi.psa.business.base.fas.model;

import java.io.Serializable;

/**
 * Pairs one fixed dimension with one of its values. The value and its display name stay null until
 * the setters fill them after construction.
 */
public class AttributionDimValue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final AttributionDimension dimension;
    private Object dimValue;
    private String dimValueName;

    public AttributionDimValue(AttributionDimension dimension) {
        this.dimension = dimension;
    }

    public AttributionDimension getDimension() {
        return dimension;
    }

    /**
     * Reads through to the wrapped dimension, so a value built with a null dimension throws
     * NullPointerException here and in getDimName.
     */
    public String getDimNumber() {
        return dimension.getDimNumber();
    }

    public String getDimName() {
        return dimension.getDimName();
    }

    public Object getDimValue() {
        return dimValue;
    }

    public void setDimValue(Object dimValue) {
        this.dimValue = dimValue;
    }

    public String getDimValueName() {
        return dimValueName;
    }

    public void setDimValueName(String dimValueName) {
        this.dimValueName = dimValueName;
    }
}
