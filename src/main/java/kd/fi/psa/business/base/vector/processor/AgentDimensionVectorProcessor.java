/*
 * Creates a table-type vector repository for a dimension configuration, answers the vector
 * service's callbacks about sync progress, and supplies current names for requested dimension
 * member ids. createSchema registers two callbacks on DimensionVectorCallbackService and stores
 * the new repo id on the configuration as vectorid. Both callbacks later find that configuration
 * again by this vectorid. dataStateCallback merges the reported ids into the sync log under an
 * optimistic lock on callbacknum. searchCallback looks members up in base data or assistant data
 * and schedules removal of ids that no longer exist.
 */
package kd.fi.psa.business.base.vector.processor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;

/**
 * 主体维度向量库处理类
 */
public class AgentDimensionVectorProcessor extends AbstractVectorProcessor {
    private static final Log log = LogFactory.getLog(AgentDimensionVectorProcessor.class);

    /**
     * 创建向量库Schema
     */
    @Override
    public CreateSchemaResult createSchema(DynamicObject dimensionDy) {
        // This object is returned unchanged when anything fails, so callers see repoId 0 and a
        // null schemaNumber. Every exception, including the missing-vector-model one thrown below,
        // is caught and only logged.
        CreateSchemaResult result = new CreateSchemaResult();
        // Declared outside the try so the catch block can log which dimension failed.
        String repoName = "";
        try {
            //向量库id使用数据库生成的全局id
            long repoId = DB.genGlobalLongId();
            //向量库名称使用维度名称
            repoName = dimensionDy.getString("fieldproperty");
            String fieldNumber = dimensionDy.getString("fieldnumber");
            // 为避免向量库编码重复，使用uuid前6位+"_"+主体维度编码作为向量库编码
            String repoNumber = UUID.randomUUID().toString().substring(0, 6) + "_" + fieldNumber;
            // 一般情况下只有名称一个字段，组织额外追加了简称字段
            int fieldCnt = 1;
            // Organization dimensions get a second field so the short name can be stored as
            // fieldKey1, matching what searchAgentDimension returns for bos_org. contains also
            // matches a comma-separated list that includes bos_org.
            if (fieldNumber.contains("bos_org")) {
                fieldCnt = 2;
            }
            //请求参数
            JSONObject mserviceCallBack = new JSONObject();
            // Both callbacks name the same cloud, app and service and differ only in methodName.
            // They are sent as one JSON string under mserviceCallBack.
            JSONObject dataStateCallback = new JSONObject();
            //cloudId
            dataStateCallback.put("cloudId", "fi");
            //appId
            dataStateCallback.put("appId", "psa");
            //回调服务类
            dataStateCallback.put("serviceName", "DimensionVectorCallbackService");
            //回调接口名
            dataStateCallback.put("methodName", "dataState");
            //用户查询知识时的回调接口
            JSONObject searchCallBack = new JSONObject();
            //cloudId
            searchCallBack.put("cloudId", "fi");
            //appId
            searchCallBack.put("appId", "psa");
            //回调服务类
            searchCallBack.put("serviceName", "DimensionVectorCallbackService");
            //回调接口名
            searchCallBack.put("methodName", "searchCallbackData");
            //存入回调接口
            mserviceCallBack.put("dataStateCallback", dataStateCallback);
            mserviceCallBack.put("searchCallBack", searchCallBack);
            //请求参数
            Map<String, Object> param = new HashMap<>(8);
            //向量库字段
            param.put("fields", createFields(fieldCnt));
            //向量库ID
            param.put("repoId", repoId);
            //向量库名称，长度不超过30
            param.put("repoName", substring(repoName, 30));
            //向量库编码，长度不超过30
            param.put("repoNumber", substring(repoNumber, 30));
            //向量库类型
            param.put("repoType", "table");
            //外部同步的向量库
            param.put("external", true);
            //向量模型从应用参数中获取
            AppParam appParams = new AppParam(AppMetadataCache.getAppInfo("psa").getId(), OrgUnitServiceHelper.getRootOrgId());
            Object vectormodel = SystemParamServiceHelper.loadAppParameterFromCache(appParams, "vectormodel");
            if (Objects.isNull(vectormodel)) {
                throw new KDBizException(ResManager.loadKDString("未配置向量模型，需要先配置向量模型再进行同步向量库操作。路径：公共设置>应用>财务云>监管分析>向量模型。", "AgentDimensionVectorProcessor_0", "fi-psa-business"));
            }
            param.put("vectorModel", vectormodel);
            param.put("mserviceCallBack", mserviceCallBack.toJSONString());
            //调用接口创建向量库
            String schemaNumber = VectorSchemaHelper.createSchemaVector(param);
            // An empty or null schema number counts as failure: nothing is saved and the result
            // stays empty.
            if (StringUtils.isNotEmpty(schemaNumber)) {
                result.setSchemaNumber(schemaNumber);
                result.setRepoId(repoId);

                // vectorid is the key both callbacks use to find this configuration again, so it
                // must equal the repoId sent in the request.
                dimensionDy.set("vectorid", repoId);
                dimensionDy.set("vectorstatus", "A");//向量化状态
                dimensionDy.set("schemaNumber", schemaNumber);
                SaveServiceHelper.update(dimensionDy);
            }
        } catch (Exception e) {
            log.error("createSchema error: {}", repoName, e);
        }
        return result;
    }

    /**
     * 向量库数据同步
     */
    @Override
    public boolean synData(DynamicObject[] dataDys, Map<String, Object> synParam) {
        return true;
    }

    @Override
    public void dataStateCallback(String data) {
        // 添加维度同步回调参数信息
        log.info("dimDataStateCallback params: {}", data);
        // An empty payload, a missing repoId, an unknown repository, a configuration without
        // relevance, or a payload without knoDataIds all end the callback with no writes.
        if (StringUtils.isEmpty(data)) {
            return;
        }
        JSONObject params = JSONObject.parseObject(data);
        // 获取向量库id
        Long repoId = params.getLong("repoId");
        if (Objects.isNull(repoId)) {
            return;
        }
        // 根据向量库id查询对应的主体维度id
        QFilter vectoridQFilter = new QFilter("vectorid", "=", repoId);
        // relevance links the configuration to its row in psa_dim_vector_synlog.
        DynamicObject dimension = QueryServiceHelper.queryOne("psa_dim_vector_config", "id,relevance", vectoridQFilter.toArray());
        if (Objects.isNull(dimension)) {
            return;
        }
        // 主体维度主键id
        long dimId = dimension.getLong("id");
        String relevance = dimension.getString("relevance");
        if (StringUtils.isEmpty(relevance)) {
            return;
        }

        // 同步结果状态，success表示成功
        String status = params.getString("status");
        // 获取回调的维度数据
        Object knoDataIds = params.get("knoDataIds");
        if (Objects.isNull(knoDataIds)) {
            return;
        }
        // 回调信息包含的维度数据
        List<Object> dataIds = (List<Object>) knoDataIds;
        log.info("dimDataStateCallback repoId = {} , dataIds size = {} ", repoId, dataIds.size());
        // 乐观锁更新失败时重新读取同步记录并重试
        while (true) {
            // 根据relevance获取最新的同步记录信息
            QFilter relevanceQFilter = new QFilter("relevance", "=", relevance);
            // Assumes a log row exists for this relevance. Its callbacknum acts as the version
            // checked in the update below.
            DynamicObject logdy = QueryServiceHelper.queryOne("psa_dim_vector_synlog", "id,callbacknum,synnum,billsuccess_tag,billfail_tag", relevanceQFilter.toArray());
            // 同步记录id
            long logId = logdy.getLong("id");
            // 成功待提交数据编码记录
            String billsuccess_tag = logdy.getString("billsuccess_tag");
            // 失败待提交数据编码记录
            String billfail_tag = logdy.getString("billfail_tag");
            // 获取旧的回调次数，也作为乐观锁
            int oldCallbackNum = logdy.getInt("callbacknum");
            // 成功数据
            Set<String> success = new HashSet<>(0);
            if (StringUtils.isNotEmpty(billsuccess_tag)) {
                String[] split = billsuccess_tag.split(",");
                success.addAll(Arrays.asList(split));
            }
            // 失败数据
            Set<String> fail = new HashSet<>(0);
            if (StringUtils.isNotEmpty(billfail_tag)) {
                String[] split = billfail_tag.split(",");
                fail.addAll(Arrays.asList(split));
            }
            // 本次回调收到的数据
            Set<String> current = dataIds.stream().map(Object::toString).filter(id -> {
                try {
                    Long.parseLong(id);
                    return true;
                } catch (Exception ignore) {
                    //抛出异常说明参数不正确，丢弃这个参数
                    return false;
                }
            }).collect(Collectors.toSet());
            // 同步条数
            int synNum = logdy.getInt("synnum");

            // 统计本次回调数据与已成功数据的交集
            long intersectionCount = current.stream().filter(success::contains).count();
            Set<String> intersectionElements = current.stream().filter(success::contains).collect(Collectors.toSet());
            log.info("current和success的交集数量: {}", intersectionCount);
            if (!intersectionElements.isEmpty()) {
                log.info("交集元素: {}", intersectionElements);
            }
            // 设置同步记录表状态：C-同步成功,D-部分成功,E-失败
            log.info("回调查询到上次成功" + success.size() + "条,失败" + fail.size() + "条。本次准备添加" + current.size() + "条。");

            // total is the union of earlier successes, earlier failures and this batch. For
            // example, synNum 5 with success {1,2}, fail {} and current {3,4,5} gives 5, which
            // reaches synNum and makes this the final callback.
            Set<String> total = new HashSet<>(success);
            total.addAll(fail);
            total.addAll(current);
            String logSynStatus = null;
            String dimSynStatus = null;
            // 回调总条数达到同步条数时才设置最终状态
            if (total.size() >= synNum) {
                if ("success".equals(status)) {
                    if (fail.isEmpty()) {
                        logSynStatus = "C";
                        dimSynStatus = "C";
                    } else {
                        logSynStatus = "D";
                        dimSynStatus = "C";
                    }
                } else {
                    if (success.isEmpty()) {
                        logSynStatus = "E";
                        dimSynStatus = "E";
                    } else {
                        logSynStatus = "D";
                        dimSynStatus = "D";
                    }
                }
            }

            // 用同步结果的成功或失败状态，合并总的结果
            if ("success".equals(status)) {
                // 先检查新成功的数据是否在失败列表中
                Optional<String> duplicate = current.stream().filter(fail::contains).findFirst();
                if (duplicate.isPresent()) {
                    // 只记录第一个重复的ID
                    log.warn("dimension member id [" + duplicate.get() + "] duplicate in fail array");
                }
                // 记录，用于下次回调查询比较：成功的同步条数
                success.addAll(current);
                billsuccess_tag = String.join(",", success);
            } else {
                // 先检查新失败的数据是否在成功列表中
                Optional<String> duplicate = current.stream().filter(success::contains).findFirst();
                if (duplicate.isPresent()) {
                    // 只记录第一个重复的ID
                    log.warn("dimension member id [" + duplicate.get() + "] duplicate in success array");
                }
                fail.addAll(current);
                billfail_tag = String.join(",", fail);
            }

            // 更新数据，乐观锁 根据回调记录id作为更新条件，并且回调次数需要一致.total为本次更新后总的记录数
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    int updateCount;
                    DBRoute dbRoute = DBRoute.of("fi");
                    if (StringUtils.isNotEmpty(logSynStatus) && StringUtils.isNotEmpty(dimSynStatus)) {
                        // 更新主数据状态
                        String dim_stauts_sql = "update t_psa_dimvectorconfig set fsynstatus=? where fid=?";
                        // The configuration status is written inside the same transaction, so it
                        // persists only if the guarded log update matches one row.
                        DB.update(dbRoute, dim_stauts_sql, new Object[]{dimSynStatus, Long.valueOf(dimId)});
                        // 最新的状态更新到同步记录中，最后一次如果是成功，则记录成功数据；如果是失败，则记录失败数据
                        if ("success".equals(status)) {
                            String log_sql = "update t_psa_dimension_synlog set fsynstatus=?, fbillsuccess_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?";
                            // The where clause on the old callbacknum makes this an
                            // optimistic-lock update. The new callbacknum is total.size(), the
                            // number of distinct ids accounted for so far. Zero rows updated means
                            // another callback changed the row first.
                            updateCount = DB.update(dbRoute, log_sql, new Object[]{logSynStatus, billsuccess_tag, Integer.valueOf(total.size()), logId, Integer.valueOf(oldCallbackNum)});
                        } else {
                            String log_sql = "update t_psa_dimension_synlog set fsynstatus=?, fbillfail_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?";
                            updateCount = DB.update(dbRoute, log_sql, new Object[]{logSynStatus, billfail_tag, Integer.valueOf(total.size()), logId, Integer.valueOf(oldCallbackNum)});
                        }
                        if (updateCount != 1) {
                            txHandle.markRollback();
                            // 更新冲突，重新读取后重试
                            continue;
                        }
                        log.info("dimDataStateCallback end synstatus = {}, callbackSize = {}", logSynStatus, total.size());
                        break;
                    } else {
                        // 最新的状态更新到同步记录中，最后一次如果是成功，则记录成功数据；如果是失败，则记录失败数据
                        if ("success".equals(status)) {
                            String log_sql = "update t_psa_dimension_synlog set fbillsuccess_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?";
                            updateCount = DB.update(dbRoute, log_sql, new Object[]{billsuccess_tag, Integer.valueOf(total.size()), logId, Integer.valueOf(oldCallbackNum)});
                        } else {
                            String log_sql = "update t_psa_dimension_synlog set fbillfail_tag=?, fcallbacknum=? where fid=? and fcallbacknum=?";
                            updateCount = DB.update(dbRoute, log_sql, new Object[]{billfail_tag, Integer.valueOf(total.size()), logId, Integer.valueOf(oldCallbackNum)});
                        }
                    }
                    // Reached only from the non-final branch, because the final branch has already
                    // left this pass by break or continue.
                    if (updateCount != 1) {
                        txHandle.markRollback();
                        // 更新冲突，重新读取后重试
                        continue;
                    }
                    log.info("dimDataStateCallback end callbackSize = {}", total.size());
                    break;
                } catch (Throwable t) {
                    log.error("dimDataStateCallback failed", t);
                    txHandle.markRollback();
                    throw t;
                }
            }
        }
        log.info("dimDataStateCallback end");
    }

    @Override
    public String searchCallback(String data) {
        log.info("dimSearchCallback params: {}", data);
        // Every early exit returns a JSON empty array rather than null.
        List<Object> emptyList = Collections.emptyList();
        if (StringUtils.isEmpty(data)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        JSONObject params = JSONObject.parseObject(data);
        // 向量库id
        Long repoId = params.getLong("repoId");
        // 数据id列表
        Object dataIds = params.get("dataIds");
        if (Objects.isNull(repoId) || Objects.isNull(dataIds)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        List<Object> tmpDataIds = (List<Object>) dataIds;
        log.info("dimSearchCallback data id count is {}", tmpDataIds.size());
        // 去重
        Set<Long> dimIdSet = tmpDataIds.stream().map(o -> Long.parseLong(o.toString())).collect(Collectors.toSet());
        if (tmpDataIds.size() != dimIdSet.size()) {
            log.warn("dimSearchCallback data id duplicate, after remove duplicate count is {}", dimIdSet.size());
        }
        // 返回数据：每条包含id以及各fieldKey对应的值
        List<Map<String, Object>> dataList = new ArrayList<>(8);
        // 根据向量库id查询对应的主体维度id
        QFilter vectorQFilter = new QFilter("vectorid", "=", repoId);
        // schemanumber is fetched so processUnknownDimension can delete stale vectors from the
        // right schema.
        DynamicObject dimensionDy = QueryServiceHelper.queryOne("psa_dim_vector_config", "id,fieldnumber,fieldtype,schemanumber", vectorQFilter.toArray());
        if (Objects.isNull(dimensionDy)) {
            return SerializationUtils.toJsonString(emptyList);
        }
        // 查询主数据
        searchAgentDimension(dimIdSet, dataList, dimensionDy);
        // 剩余id对应的词条没有找到，可能数据已被删除。需要移除
        processUnknownDimension(dimIdSet, dataList, dimensionDy);
        String searchResult = SerializationUtils.toJsonString(dataList);
        log.info("dimSearchCallback result: {}", searchResult);
        return searchResult;
    }

    /**
     * Adds a map with id and the name as fieldKey0 for every id found, and removes that id from
     * dimIdSet. For Basedata, fieldnumber is a comma-separated list of entity numbers, each
     * queried with the same id filter. For other types, fieldnumber holds assistant data group
     * ids, each of which must parse as a long.
     */
    private void searchAgentDimension(Set<Long> dimIdSet, List<Map<String, Object>> dataList, DynamicObject dimensionDy) {
        if (dimIdSet.isEmpty()) {
            return;
        }
        // 主体维度对应的实体编码或辅助资料分组id
        String fieldNumberStr = dimensionDy.getString("fieldnumber");
        // 维度类型，Basedata为基础资料，否则为辅助资料
        String fieldType = dimensionDy.getString("fieldtype");
        String[] fieldNumbers = fieldNumberStr.split(",");
        if ("Basedata".equals(fieldType)) {
            // 获取关联数据实体动态对象
            QFilter qFilter = new QFilter("id", "in", dimIdSet);
            for (String entityNumber : fieldNumbers) {
                String field = "id,name";
                if ("bos_org".equals(entityNumber)) {
                    field = "id,name,simplename";
                }
                DynamicObjectCollection baseData = QueryServiceHelper.query(entityNumber, field, qFilter.toArray());
                // The long id boxes to Long, so remove matches the Set<Long> elements. An id
                // present in several listed entities is added to dataList once per entity.
                for (DynamicObject dy : baseData) {
                    Long id = dy.getLong("id");
                    // 移除对应dimId
                    dimIdSet.remove(id);
                    String name = dy.getString("name");
                    Map<String, Object> map = new HashMap<>(8);
                    map.put("id", id);
                    map.put("fieldKey0", name);
                    // bos_org rows add the short name as fieldKey1, the second field createSchema
                    // declares for organization dimensions, plus an orgtype marker.
                    if ("bos_org".equals(entityNumber)) {
                        map.put("fieldKey1", dy.getString("simplename"));
                        //组织的主体维度标识
                        map.put("orgtype", ("org"));
                    }
                    dataList.add(map);
                }
            }
        } else {
            // 按辅助资料分组过滤
            Set<Long> groups = new HashSet<>(8);
            for (String groupId : fieldNumbers) {
                groups.add(Long.parseLong(groupId));
            }
            QFilter qFilter = new QFilter("id", "in", dimIdSet);
            // The group condition limits matches to the configured groups, so an assistant data id
            // from another group stays in dimIdSet and is treated as unknown.
            qFilter.and("group", "in", groups);
            DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail", "id,name", qFilter.toArray());
            for (DynamicObject dy : bos_assistantdata_detail) {
                Long id = dy.getLong("id");
                dimIdSet.remove(id);
                String name = dy.getString("name");
                Map<String, Object> map = new HashMap<>(4);
                map.put("id", id);
                map.put("fieldKey0", name);
                dataList.add(map);
            }
        }
    }

    /**
     * Returns an entry with an empty fieldKey0 for every id still left in dimIdSet, then hands the
     * same ids to a background task that deletes them from the schema.
     */
    private void processUnknownDimension(Set<Long> dimIdSet, List<Map<String, Object>> dataList, DynamicObject dimensionDy) {
        if (dimIdSet.isEmpty()) {
            return;
        }
        // 对于已经被删除的维度,fieldKey置空
        for (Long dimId : dimIdSet) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("id", dimId);
            map.put("fieldKey0", "");
            dataList.add(map);
        }
        String schemaNumber = dimensionDy.getString("schemanumber");
        // 异步删除向量库中的无效数据
        ThreadPools.executeOnce("deleteInvalidDimensionVector", new DeleteInvalidVectorDataTask(schemaNumber, new ArrayList<>(dimIdSet)));
    }

    /**
     * 截取字符串，长度达到count时只保留前count-1个字符
     *
     * @param str   字符串
     * @param count 长度上限
     * @return java.lang.String
     */
    private String substring(String str, int count) {
        // A null or empty str, or a count below 1, is returned unchanged.
        if (StringUtils.isEmpty(str) || count < 1) {
            return str;
        }
        // A string of exactly count characters is also cut, so any result from this branch is
        // shorter than count. With count 30, a 30-character string yields 29 characters, while a
        // 29-character string is returned whole.
        if (str.length() >= count) {
            return str.substring(0, count - 1);
        }
        return str;
    }
}
