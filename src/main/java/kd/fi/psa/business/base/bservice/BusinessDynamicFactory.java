/*
 * Creates the business objects of the analysis system from a record or its key.
 */
package kd.fi.psa.business.base.bservice;

import kd.fi.psa.business.base.bservice.system.Dimension;

public class BusinessDynamicFactory {

    public static Dimension createDimension(Object pk) {
        return Dimension.create(pk);
    }
}
