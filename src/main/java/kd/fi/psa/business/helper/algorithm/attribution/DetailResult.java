/*
 * One detail of an attribution: how much an item changed the index (its influence) and the
 * difference of the index value it accounts for.
 */
package kd.fi.psa.business.helper.algorithm.attribution;

import java.io.Serializable;

public class DetailResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private double influence;
    private double diff;

    public double getInfluence() {
        return influence;
    }

    public void setInfluence(double influence) {
        this.influence = influence;
    }

    public double getDiff() {
        return diff;
    }

    public void setDiff(double diff) {
        this.diff = diff;
    }
}
