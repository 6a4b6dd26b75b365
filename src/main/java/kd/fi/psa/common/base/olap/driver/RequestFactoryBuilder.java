/*
 * Picks the request of an OLAP service and runs it with the parameters the caller builds for that
 * service.
 */
package kd.fi.psa.common.base.olap.driver;

import java.util.Map;
import java.util.function.Function;

import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequest;

public class RequestFactoryBuilder {

    public static OlapRequest getRequest(OlapFromServiceEnum service) {
        return service == OlapFromServiceEnum.BCM ? new BcmOlapRequest() : new OlapRequest("epm_dimension");
    }

    public static Map<String, OlapServerDimemsionMetaInfo> getAllDim(OlapFromServiceEnum service,
            Function<OlapFromServiceEnum, ? extends OlapRequestParam> paramBuilder) {
        return getRequest(service).getAllDim(paramBuilder.apply(service));
    }
}
