/*
 * Scheduled task that runs contract data extraction. It reads the job's "entity" parameter as a
 * JSON map. It then runs either every registered extraction service or only the one keyed by that
 * map's id. Each call gets an extraction parameter built from the job map.
 */
package kd.fi.psa.business.contract.extract;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class ConcDataExtractTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ConcDataExtractTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("ConcDataExtractTask map : {}" + map);
        Map<String, String> baseDataInfoMap = SerializationUtils.fromJsonString(String.valueOf(map.get("entity")), Map.class);
        // An empty or absent id means no single entity was chosen, so every service in the factory
        // registry runs in turn. Otherwise the id must be an entity key such as mscon_contract, or
        // getExtractService throws.
        if (ObjectUtils.isEmpty(baseDataInfoMap.get("id"))) {
            // 调用所有实现抽取服务接口的抽取服务
            List<IConcExtractService> allExtractService = ConcExtractFactory.getAllExtractService();
            for (IConcExtractService extractService : allExtractService) {
                // A new parameter object is built for each service, so no service sees changes
                // another made to it.
                ConcExtractParam extractParam = convertParam(map);
                extractService.extract(extractParam);
            }
        } else {
            ConcExtractParam extractParam = convertParam(map);
            ConcExtractFactory.getExtractService(baseDataInfoMap.get("id")).extract(extractParam);
        }
        logger.info("ConcDataExtractTask end .");
    }

    private ConcExtractParam convertParam(Map<String, Object> map) {
        ConcExtractParam param = new ConcExtractParam();
        // TODO: 赋值属性
        return param;
    }
}
