/*
 * Builds the request parameters of an OLAP service from a data source's parameter setting (the
 * paramsrc_tag JSON, whose "system" is the id of the service's model).
 */
package kd.fi.psa.common.base.olap.driver;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequestParam;

public class ParamBuilder {

    public static OlapRequestParam getParam(OlapFromServiceEnum service, String setting) {
        if (StringUtils.isEmpty(setting)) {
            throw new KDBizException("datasource setting params is empty.");
        }
        Map<String, Object> settingMap = SerializationUtils.fromJsonString(setting, Map.class);
        OlapRequestParam param = service == OlapFromServiceEnum.BCM ? new BcmOlapRequestParam() : new OlapRequestParam();
        Object system = settingMap.get("system");
        param.setModuleId(system == null ? null : Long.valueOf(system.toString()));
        return param;
    }
}
