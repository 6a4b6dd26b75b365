/*
 * A measure of an analysis model (a psa_measure record); a measuretype of "2" marks a calculated
 * measure, any other an ordinary one.
 */
package kd.fi.psa.common.base.model.anamodel;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class Measure implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject dynamic;

    public Measure(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    public boolean isCalc() {
        return "2".equals(dynamic.getString("measuretype"));
    }
}
