/*
 * Chooses the calculation engine from a system parameter: the AlgoX-based implementation when
 * FAFSystemParamHelper.useAlgoX() is true, otherwise the Algo-based one.
 */
package kd.fi.psa.business.base.fas.service.factory;

import kd.bos.exception.KDException;
import kd.fi.psa.business.base.fas.service.ICalculateService;
import kd.fi.psa.business.base.fas.service.impl.FAFIndexAlgoCalculateServiceImpl;
import kd.fi.psa.business.base.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;
import kd.fi.psa.common.base.common.FAFSystemParamHelper;

public class FAFIndexServiceFactory {

    /**
     * Builds a new instance on every call, so the choice follows the parameter's current value.
     */
    public static ICalculateService getCalculateService( ) throws KDException{
        if(FAFSystemParamHelper.useAlgoX()){
            return new FAFIndexAlgoxCalculateServiceImpl();
        }
        return new FAFIndexAlgoCalculateServiceImpl();
    }
}
