/*
 * A measure of an analysis system (psa_measure); a calculated measure is computed from others
 * rather than stored.
 */
package kd.fi.psa.business.base.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Measure extends kd.fi.psa.common.base.model.anamodel.Measure {
    private static final long serialVersionUID = 1L;

    public Measure(DynamicObject dynamic) {
        super(dynamic);
    }

    public static Measure create(Object pk) {
        return new Measure(BusinessDataServiceHelper.loadSingleFromCache(pk, "psa_measure"));
    }
}
