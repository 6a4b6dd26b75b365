/*
 * Maps entity names to the class names of extraction service implementations and creates service
 * instances by reflection through TypesContainer. The registry is filled once in the static block
 * and only read afterwards. Every call returns fresh instances rather than cached ones.
 */
package kd.fi.psa.business.contract.extract;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ConcExtractFactory {

    /**
     * Keys are entity names, and values are fully qualified class names made of PATH plus a simple
     * class name.
     */
    private static Map<String, String> extractServiceMap = new ConcurrentHashMap<>(8);

    private static final String PATH = "kd.fi.psa.business.contract.extract.";

    static {
        /* 合同台账抽取服务 */
        extractServiceMap.put("mscon_contract", PATH +"ContractExtractServiceImpl");
        /* 应收计划抽取服务 */
        extractServiceMap.put("mscon_performplanin", PATH +"PerformInExtractServiceImpl");
        /* 应付计划抽取服务 */
        extractServiceMap.put("mscon_performplanout", PATH +"PerformOutExtractServiceImpl");
        /* 纠纷台账抽取服务 */
        extractServiceMap.put("conl_disputeregistration", PATH +"DisputeExtractServiceImpl");
        /* 诉讼台账抽取服务 */
        extractServiceMap.put("conl_case", PATH +"CaseExtractServiceImpl");
    }

    public static IConcExtractService getExtractService(String entityName) {

        String className = extractServiceMap.get(entityName);
        // An unregistered entity name fails here with a localized message naming that entity,
        // before any instance is created.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ConcExtractFactory_0", "", new Object[0]), entityName));
        }
        return (IConcExtractService) TypesContainer.createInstance(className);
    }

    public static List<IConcExtractService> getAllExtractService() {
        List<IConcExtractService> allExtractServices = new ArrayList<>(8);
        // Services come back in the hash map's iteration order, not in the order they were
        // registered above.
        for (String className : extractServiceMap.values()) {
            allExtractServices.add((IConcExtractService) TypesContainer.createInstance(className));
        }
        return allExtractServices;
    }
}
