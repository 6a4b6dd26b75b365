/*
 * How much one dimension as a whole changed the index in an attribution.
 */
package kd.fi.psa.business.base.fas.model;

import java.io.Serializable;

public class DimensionInfluence implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private double influence;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public double getInfluence() {
        return influence;
    }

    public void setInfluence(double influence) {
        this.influence = influence;
    }
}
