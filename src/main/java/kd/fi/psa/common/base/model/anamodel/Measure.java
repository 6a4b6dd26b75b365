/*
 * A measure of an analysis model (a psa_measure record); a measuretype of "2" marks a calculated
 * measure, any other an ordinary one.
 */
package kd.fi.psa.common.base.model.anamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.data.BusinessDynamic;

public class Measure extends BusinessDynamic {
    private static final long serialVersionUID = 1L;

    public Measure(DynamicObject dynamic) {
        super(dynamic);
    }

    public boolean isCalc() {
        return "2".equals(dynamic.getString("measuretype"));
    }
}
