/*
 * A measure of an analysis system (psa_measure); a calculated measure is computed from others
 * rather than stored.
 */
package kd.fi.psa.business.base.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.data.BusinessDynamic;

public class Measure extends BusinessDynamic {
    private static final long serialVersionUID = 1L;

    public Measure(DynamicObject dynamic) {
        super(dynamic);
    }

    public static Measure create(Object pk) {
        return new Measure(BusinessDataServiceHelper.loadSingleFromCache(pk, "psa_measure"));
    }

    public boolean isCalc() {
        return "2".equals(getDynamic().getString("measuretype"));
    }
}
