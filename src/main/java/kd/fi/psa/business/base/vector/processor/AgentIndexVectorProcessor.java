/*
 * Builds and maintains a table-type vector repository of financial indexes and answers the vector
 * service's callbacks for it. createSchema registers the repository and saves its schema number
 * and repo id in the psa app parameters. getAgentParam reads those values back, and synData and
 * the search cleanup both depend on them. synData pushes each main index and its derived entries
 * as [name, id] rows. dataStateCallback records sync outcomes on psa_agentindex. searchCallback
 * turns hit ids back into named rows and queues ids that match no enabled index for deletion.
 */
package kd.fi.psa.business.base.vector.processor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;
import kd.fi.psa.common.base.helper.FAFCustomParamHelper;

/**
 * 指标向量表处理类
 */
public class AgentIndexVectorProcessor extends AbstractVectorProcessor {

    private static final Log log = LogFactory.getLog(AgentIndexVectorProcessor.class);

    // 主指标
    private static final String INDEX_TYPE_MAIN = "main";

    // 派生指标
    private static final String INDEX_TYPE_DERIVE = "derive";

    /**
     * Any exception is only logged, including the missing-vector-model error thrown below, so
     * callers get a result with no schema number set and must check for that.
     */
    @Override
    public CreateSchemaResult createSchema(DynamicObject agentParamDy) {
        // 执行创建向量库
        CreateSchemaResult result = new CreateSchemaResult();
        // Declared outside the try so the catch block can log which repository failed.
        String repoName = "";
        try {
            long repoId = DB.genGlobalLongId();
            String repoNamePrefix = ResManager.loadKDString("财务指标_", "AgentIndexVectorProcessor_0",
                    "fi-psa-business", new Object[0]);
            // A single random six-character suffix is shared by the display name and the repo
            // number, so the two can be matched to each other.
            String repoSuffix = UUID.randomUUID().toString().substring(0, 6);
            repoName = repoNamePrefix + repoSuffix;
            String repoNumber = "index_psa_" + repoSuffix;

            // Tells the vector service which psa service and methods to call back for data-state
            // changes and for search hits; these arrive at dataStateCallback and searchCallback.
            JSONObject mserviceCallBack = new JSONObject();
            JSONObject dataStateCallback = new JSONObject();
            dataStateCallback.put("cloudId", "fi");
            dataStateCallback.put("appId", "psa");
            dataStateCallback.put("serviceName", "IndexVectorCallbackService");
            dataStateCallback.put("methodName", "indexDataState");
            JSONObject searchCallBack = new JSONObject();
            searchCallBack.put("cloudId", "fi");
            searchCallBack.put("appId", "psa");
            searchCallBack.put("serviceName", "IndexVectorCallbackService");
            searchCallBack.put("methodName", "searchIndexCallbackData");

            mserviceCallBack.put("dataStateCallback", dataStateCallback);
            mserviceCallBack.put("searchCallBack", searchCallBack);

            // createFields(1) comes from the parent class and supplies the field layout that
            // synData fills as fieldKey0 plus id.
            Map<String, Object> param = new HashMap<>(8);
            param.put("fields", createFields(1));
            param.put("repoId", repoId);
            param.put("repoName", repoName);
            param.put("repoNumber", repoNumber);
            param.put("repoType", "table");
            param.put("external", true);

            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
            Object vectormodel = SystemParamServiceHelper.loadAppParameterFromCache(appParams, "vectormodel");
            // The vector model must be set in the psa app parameters before a repository can be
            // created.
            if(Objects.isNull(vectormodel)){
                throw new KDBizException(ResManager.loadKDString(
                        "未配置向量模型，需要先配置向量模型再进行同步向量库操作。路径：公共设置>应用>财务云>监管分析>向量模型。", "AgentIndexVectorProcessor_1",
                        "fi-psa-business", new Object[0]));
            }
            param.put("vectorModel", vectormodel);
            param.put("mserviceCallBack", mserviceCallBack.toJSONString());
            String schemaNumber = VectorSchemaHelper.createSchemaVector(param);

            // The parameters are saved only when a schema number comes back, so a failed create
            // leaves the earlier indexvector and indexvectornumber values unchanged.
            if (StringUtils.isNotEmpty(schemaNumber)) {
                result.setSchemaNumber(schemaNumber);
                result.setRepoId(repoId);
                Map<String, Object> cacheParam = SystemParamServiceHelper.loadAppParameterFromCache(appParams);
                cacheParam.put("indexvectornumber", schemaNumber);
                cacheParam.put("indexvector", repoId);
                SystemParamServiceHelper.saveAppParameter(appParams, cacheParam);
            }
        } catch (Exception e) {
            log.error("createSchema error: {}", repoName, e);
        }

        return result;
    }

    /**
     * Needs a schema number saved by createSchema, or it returns false. Each main index adds one
     * row, and each of its entryentity derived indexes adds one more. With deleteVector true, the
     * rows' ids are only removed from the store. Otherwise the rows are added in batches. The
     * batch size is checked only after a main index and all of its derived rows are in, so a batch
     * can go past the limit. Returns false on the first failed batch or on any exception.
     */
    @Override
    public boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam) {
        int cnt = 0;
        boolean success = false;
        try {
            Map<String, String> paramMap = getAgentParam();
            if (paramMap == null) {
                return false;
            }
            String schemaNumber = paramMap.get("indexvectornumber");
            if (StringUtils.isEmpty(schemaNumber)) {
                return false;
            }
            int vectorBatchLimit = FAFCustomParamHelper.getVectorBatchLimit();
            List<Object[]> dataList = new ArrayList<>(vectorBatchLimit);
            // Defaults to true, so each id is deleted from the store before its row is re-added,
            // unless the caller passes existRepo false.
            boolean existRepo = true;
            if (synParam != null && synParam.containsKey("existRepo")) {
                existRepo = (boolean) synParam.get("existRepo");
            }

            boolean deleteVector = false;
            if(synParam != null && synParam.containsKey("deleteVector")){
                deleteVector = (boolean)synParam.get("deleteVector");
            }

            // The key order must match createSynRow: array slot 0 is the name and slot 1 is the
            // id.
            List<String> fieldKeys = Arrays.asList("fieldKey0", "id");
            for (DynamicObject dy : dataDys) {
                String name = dy.getString("name");
                long indexId = dy.getLong("id");
                dataList.add(createSynRow(name, indexId));
                cnt++;
                DynamicObjectCollection deriveIndexCol = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject deriveIndexDy : deriveIndexCol) {
                    long deriveIndexId = deriveIndexDy.getLong("id");
                    String deriveindexname = deriveIndexDy.getString("deriveindexname");
                    dataList.add(createSynRow(deriveindexname, deriveIndexId));
                    cnt++;
                }

                // 同步指标向量库
                if (deleteVector) {
                    // Collects the id column (slot 1) of the pending rows, which are the knowledge
                    // ids to delete.
                    deleteData(schemaNumber, dataList.stream().map(array -> (Object)array[1]).collect(Collectors.toList()));
                    success = true;
                } else if (cnt >= vectorBatchLimit) {
                    if (existRepo) {
                        deleteData(schemaNumber, dataList.stream().map(array -> (Object)array[1]).collect(Collectors.toList()));
                    }

                    success = VectorSchemaHelper.batchAddKnowledge(schemaNumber, fieldKeys, dataList);

                    if (!success) {
                        return false;
                    }
                    // The counter and the list are reset only after a successful send, so the next
                    // batch starts empty.
                    cnt = 0;
                    dataList = new ArrayList<>(vectorBatchLimit);
                }
            }

            // Sends whatever remains after the loop. When the input is empty, success stays false.
            if (!dataList.isEmpty()) {
                if (deleteVector) {
                    deleteData(schemaNumber, dataList.stream().map(array -> (Object)array[1]).collect(Collectors.toList()));
                    success = true;
                } else {
                    if (existRepo) {
                        deleteData(schemaNumber, dataList.stream().map(array -> (Object)array[1]).collect(Collectors.toList()));
                    }

                    success = VectorSchemaHelper.batchAddKnowledge(schemaNumber, fieldKeys, dataList);
                }
            }
        } catch (Exception e) {
            log.error("syn index data error ", e);
            return false;
        }
        return success;
    }


    /**
     * Every loaded psa_agentindex row gets the same outcome: "C" when status equals "success", and
     * "D" for any other status, including a missing one. All rows get the same modify time. Ids
     * that load nothing are skipped.
     */
    @Override
    public void dataStateCallback(String data) {
        log.info("indexDataStateCallback params: {}", data);
        if(StringUtils.isEmpty(data)) {
            return;
        }

        JSONObject params = JSONObject.parseObject(data);
        Object repoId = params.get("repoId");
        if (Objects.isNull(repoId)) {
            return;
        }
        Object status = params.get("status");
        Object knoDataIds = params.get("knoDataIds");
        if (Objects.isNull(knoDataIds)) {
            return;
        }
        // Assumes knoDataIds was parsed as a JSON array, which fastjson exposes as a List.
        List<Object> dataIds = (List<Object>) knoDataIds;
        String field = "id,synstatus,modifytime";
        QFilter qFilter = new QFilter("id", "in", dataIds);
        DynamicObject[] indexDys = BusinessDataServiceHelper.load("psa_agentindex", field, qFilter.toArray());
        Date date = new Date();
        for (DynamicObject dy : indexDys) {
            //默认同步失败
            String synstatus = "D";
            if ("success".equals(status)) {
                synstatus = "C";
            }
            dy.set("synstatus", synstatus);
            dy.set("modifytime", date);
        }

        SaveServiceHelper.update(indexDys);
        log.info("indexDataStateCallback end");
    }

    /**
     * Always returns a JSON array, and an empty one when the payload or its repoId or dataIds is
     * missing. Ids are parsed through toString, so a non-numeric id throws NumberFormatException.
     */
    @Override
    public String searchCallback(String data) {
        log.info("indexSearchCallback params: {}", data);
        List<Object> emptyList = Collections.emptyList();
        if(StringUtils.isEmpty(data)) {
            return SerializationUtils.toJsonString(emptyList);
        }

        JSONObject callbackResult = JSONObject.parseObject(data);
        Object repoId = callbackResult.get("repoId");
        Object dataIds = callbackResult.get("dataIds");
        if(Objects.isNull(repoId) || Objects.isNull(dataIds)){
            return SerializationUtils.toJsonString(emptyList);
        }

        List<Object> tmpDataIds = (List<Object>) dataIds;
        log.info("indexSearchCallback data id count is {}", tmpDataIds.size());
        // Duplicate hit ids collapse here, so each index appears at most once in the result.
        Set<Long> indexIdSet = tmpDataIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
        if (tmpDataIds.size() != indexIdSet.size()) {
            log.warn("indexSearchCallback data id duplicate, after remove duplicate count is {}", indexIdSet.size());
        }

        List<Map<String, Object>> dataList = new ArrayList<>(8);
        // searchAgentIndex removes every id it resolves from the set, which leaves only unmatched
        // ids for processUnknownIndex.
        searchAgentIndex(indexIdSet, dataList);
        processUnknownIndex(indexIdSet, dataList);
        String searchResult = SerializationUtils.toJsonString(dataList);
        log.info("indexSearchCallback result: {}", searchResult);
        return searchResult;
    }

    /**
     * Example: hits {10, 21}, and enabled index 10 has derived entries 21 and 22. The result gets
     * a main row for 10 and a derive row for 21 with mainIndexId 10. Entry 22 is not a hit and
     * adds nothing, and the set ends empty.
     */
    private void searchAgentIndex(Set<Long> indexIdSet, List<Map<String, Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        // A hit can be either a main index id or a derived entry id, so the filter matches a
        // header on either one. Disabled indexes are excluded, and their ids stay in the set as
        // unknown.
        QFilter idQFilter = new QFilter("id","in",indexIdSet).or("entryentity.id","in",indexIdSet);
        QFilter enableQFilter = new QFilter("enable","=","1");
        Map<Object, DynamicObject> indexDyMap = BusinessDataServiceHelper.loadFromCache("psa_agentindex",
                "id,name,entryentity,entryentity.deriveindexname", new QFilter[] {idQFilter, enableQFilter});
        for (DynamicObject indexDy : indexDyMap.values()) {
            Long indexId = indexDy.getLong("id");
            if (indexIdSet.contains(indexId)) {
                String indexName = indexDy.getString("name");
                dataList.add(createSearchRow(indexId, indexName, INDEX_TYPE_MAIN, null));
            }
            // Removing resolved ids means a header loaded more than once cannot add duplicate
            // rows, and those ids are not later treated as unknown.
            indexIdSet.remove(indexId);
            DynamicObjectCollection deriveIndexCol = indexDy.getDynamicObjectCollection("entryentity");
            for (DynamicObject deriveIndexDy : deriveIndexCol) {
                Long deriveIndexId = deriveIndexDy.getLong("id");
                if (indexIdSet.contains(deriveIndexId)) {
                    String deriveIndexName = deriveIndexDy.getString("deriveindexname");
                    dataList.add(createSearchRow(deriveIndexId, deriveIndexName, INDEX_TYPE_DERIVE, indexId));
                }
                indexIdSet.remove(deriveIndexId);
            }
        }
    }

    /**
     * Unmatched ids are still returned, each with an empty name and no indexType. Their vector
     * entries are then deleted asynchronously so they stop coming back in searches.
     */
    private void processUnknownIndex(Set<Long> indexIdSet, List<Map<String, Object>> dataList) {
        if (indexIdSet.isEmpty()) {
            return;
        }
        for (Long indexId : indexIdSet) {
            dataList.add(createSearchRow(indexId,"", null, null));
        }

        // 删除无效数据
        Map<String, String> paramMap = getAgentParam();
        if (!Objects.isNull(paramMap)) {
            String vectorSchemaNumber = paramMap.get("indexvectornumber");
            // The task gets a copied list of ids, so later changes to the set do not affect it.
            ThreadPools.executeOnce("deleteInvalidIndexVector",
                    new DeleteInvalidVectorDataTask(vectorSchemaNumber, new ArrayList<>(indexIdSet)));
        }
    }

    private Object[] createSynRow(String name, long id) {
        return new Object[]{name, id};
    }

    /**
     * indexType and mainIndexId are left out of the map when empty, so unknown hits carry only id
     * and fieldKey0.
     */
    private Map<String, Object> createSearchRow(Long id, String name, String indexType, Long mainIndexId) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("id", id);
        map.put("fieldKey0", name);
        if (StringUtils.isNotEmpty(indexType)) {
            map.put("indexType", indexType);
        }
        if (mainIndexId != null) {
            map.put("mainIndexId", mainIndexId);
        }
        return map;
    }

    /**
     * Always returns a map, but either value may be null when the parameter has not been saved
     * yet.
     */
    public static Map<String, String> getAgentParam() {
        AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        String indexvector = Objects.toString(SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvector"), null);
        String indexvectornumber = (String) SystemParamServiceHelper.loadAppParameterFromCache(appParams, "indexvectornumber");
        Map<String, String> paramMap = new HashMap<>(2);
        paramMap.put("indexvector", indexvector);
        paramMap.put("indexvectornumber", indexvectornumber);
        return paramMap;
    }

}
