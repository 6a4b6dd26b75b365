/*
 * Pushes dimension master data into a remote vector knowledge base, reached through
 * DispatchServiceHelper calls to the "ai"/"gai" services. Four thin wrappers create or delete a
 * schema and add or delete knowledge rows, and each turns any exception into a logged failure
 * value. execBatchAddKnowledge reads a dimension record, pages matching rows out of the
 * dimension's source entities and sends them in batches through batchAddKnowledge, counting them
 * on a new psa_dim_vector_synlog record. A dimension built only on bos_org goes to
 * execBatchAddKnowledgePreset instead, which uses the previous log to choose between a full load
 * and an incremental one.
 */
package kd.fi.psa.business.base.vector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.helper.FAFCustomParamHelper;

/**
 * PSA向量数据库服务Helper
 *
 */
public class VectorSchemaHelper {
    private static final Log log = LogFactory.getLog(VectorSchemaHelper.class);

    public VectorSchemaHelper() {
    }

    /**
     * 新建维度向量库
     *
     * @param param 向量库参数
     * @return 向量库key，失败时为空字符串
     */
    public static String createSchemaVector(Map<String, Object> param) {
        // Stays empty unless the remote call returns normally; a non-String result raises
        // ClassCastException inside the try, so on any failure the caller only sees this initial
        // value.
        String schemaNumber = "";
        try {
            String params = SerializationUtils.toJsonString(param);
            log.info("<cwzdfx>--createSchemaVector params {}", params);
            // The whole parameter map travels as one JSON string argument, so the remote
            // saveSchema contract decides which keys are required.
            Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKService", "saveSchema",
                    new Object[]{params});
            schemaNumber = (String) result;
            log.info("<cwzdfx>--createSchemaVector result : {}", result);
        } catch (Exception e) {
            log.error("<cwzdfx>--createSchemaVector error ", e);
        }
        return schemaNumber;
    }

    /**
     * 删除维度向量
     *
     * @param schemaNumber 向量库key
     * @return 是否成功
     */
    public static boolean delSchema(String schemaNumber) {
        log.info("<cwzdfx>--delSchema params {}", schemaNumber);
        try {
            // Success means only that the dispatch call did not throw; its return value is
            // ignored.
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKService", "delSchema",
                    new Object[]{schemaNumber});
            return true;
        } catch (Exception e) {
            log.error("<cwzdfx>--delSchema error", e);
            return false;
        }
    }

    /**
     * 执行批量增加维度向量元素
     *
     * @param schemaNumber 向量库key
     * @param fieldKeys    向量库知识库key
     * @param data         数据
     * @return 是否成功
     */
    public static boolean batchAddKnowledge(String schemaNumber, List<String> fieldKeys, List<Object[]> data) {
        // Rows travel as bare arrays, so each row in data must hold its values in the same order
        // as fieldKeys; execBatchAddKnowledge builds name, optional simplename, id to match
        // fieldKey0, optional fieldKey1, id.
        Map<String, Object> paramsMap = new HashMap<>(3);
        paramsMap.put("data", data);
        paramsMap.put("fieldKeys", fieldKeys);
        paramsMap.put("schemaNumber", schemaNumber);
        String params = SerializationUtils.toJsonString(paramsMap);
        log.info("batchAddKnowledge params: {}", params);
        // Returns false instead of throwing, so callers must check the result; both bulk loaders
        // turn false into a KDBizException.
        try {
            DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKDataService", "batchAddKnowledge",
                    new Object[]{params});
            log.info("batchAddKnowledge end");
            return true;
        } catch (Exception e) {
            log.error("batchAddKnowledge error", e);
            return false;
        }
    }

    /**
     * 执行批量删除维度向量元素
     * @param schemaNumber 向量库key
     * @param data 向量库知识库值
     * @return 是否成功
     */
    public static boolean batchDelKnowledge(String schemaNumber, List<Object> data) {
        Map<String, Object> paramsMap = new HashMap<>(2);
        // knoDataIds carries the ids to remove; the preset loader passes ids of disabled
        // business-unit organisations here.
        paramsMap.put("knoDataIds", data);
        paramsMap.put("schemaNumber", schemaNumber);
        String params = SerializationUtils.toJsonString(paramsMap);
        log.info("<cwzdfx>--batchDelKnowledge params {}", params);
        try {
            // The remote result is only logged; true means the call did not throw.
            String result = (String) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiSKDataService",
                    "batchDeleteKnowledge", new Object[]{params});
            log.info("<cwzdfx>--batchDelKnowledge result {}", result);
            return true;
        } catch (Exception e) {
            log.error("<cwzdfx>--batchDelKnowledge error", e);
            return false;
        }
    }

    /**
     * 执行批量增加维度向量元素
     * @param dy 维度
     * @param newRelevance 新的同步日志关联ID
     * @return "true"、"false" 或提示信息
     */
    public static String execBatchAddKnowledge(DynamicObject dy, String newRelevance) {
        log.info("execBatchAddKnowledge begin");
        // All four values come from the dimension record; an empty fieldnumber or schemanumber
        // ends the method with "false" before any log is built or the dimension is changed.
        long dimensionId = dy.getLong("id");
        String fieldtype = dy.getString("fieldtype");
        String fieldnumbers = dy.getString("fieldnumber");
        String schemaNumber = dy.getString("schemanumber");

        // The current relevance locates the previous sync log, and newRelevance becomes the key of
        // the log built by this run.
        String relevance = dy.getString("relevance");
        Date syntime = dy.getDate("syntime");
        if (StringUtils.isEmpty(fieldnumbers) || StringUtils.isEmpty(schemaNumber)) {
            return "false";
        }

        //获取旧的同步日志记录
        QFilter filter = new QFilter("relevance", "=", relevance);
        // If no log carries the old relevance, the bos_org-only path below treats the run as a
        // first sync and loads everything.
        DynamicObject oldLogDy = BusinessDataServiceHelper.loadSingle("psa_dim_vector_synlog",
                "id,relevance,synnum,billfail_tag,billsuccess_tag,dimensionid", filter.toArray());

        //新增
        DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("psa_dim_vector_synlog");
        logDy.set("relevance", newRelevance);
        logDy.set("dimensionid", dimensionId);

        //修改同步日志明细关联ID
        dy.set("relevance", newRelevance);

        //同步行数据
        String[] split = fieldnumbers.split(",");
        boolean conOrg = fieldnumbers.contains("bos_org");
        List<String> fieldKeys = new ArrayList<>(3);
        fieldKeys.add("fieldKey0");
        if (conOrg) {
            fieldKeys.add("fieldKey1");
        }
        fieldKeys.add("id");
        // The configured batch size governs both the page size read from the DataSet and the
        // number of rows per remote add call.
        int vectorBatchLimit = FAFCustomParamHelper.getVectorBatchLimit();
        //重点处理下单元与组织
        Arrays.sort(split);
        String orderedFiledNumbers = String.join(",", split);
        //只存在单元
        if ("bos_org".equals(orderedFiledNumbers)) {
            //单元的全量逻辑
            // A failure that the preset path logged is reported as "false", as in the general path.
            return execBatchAddKnowledgePreset(logDy, oldLogDy, schemaNumber, fieldKeys, syntime) ? "true" : "false";
        }
        // Running count over all field numbers and batches; written to synnum after each batch and
        // decides the final return value.
        int size = 0;
        for (String fieldnumber : split) {
            // Any exception for one field number, including a failed batch or a non-numeric
            // assistant group id, is logged by the catch below and the method returns "false";
            // batches already sent for that entity stay in the store.
            try {
                String field = "id,name,number,modifytime";
                QFilter qFilter = new QFilter("enable", "=", "1");
                // Without a previous sync time every enabled row is read; otherwise only rows
                // modified after it.
                if (Objects.nonNull(syntime)) {
                    qFilter.and("modifytime", ">", syntime);
                }
                if ("Assistant".equalsIgnoreCase(fieldtype)) {
                    // For assistant data the list entry is a group id, so it becomes a filter and
                    // the query switches to the detail entity.
                    qFilter.and("group", "=", Long.parseLong(fieldnumber));
                    // 修改核算维度为辅助资料后的字段并不符合实际的维度数据，所以此处需要设置实际的维度字段获取数据
                    fieldnumber = "bos_assistantdata_detail";
                }
                //组织维度
                if ("bos_org".equals(fieldnumber)) {
                    // Only organisations query simplename; the row loop reads it only when the
                    // entity is bos_org.
                    field = field + ", simplename";
                }
                boolean flag = false;
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(VectorSchemaHelper.class + ".execBatchAddKnowledge", fieldnumber,
                        field, qFilter.toArray(), null)) {
                    if (dataSet.isEmpty()) {
                        log.info("<cwzdfx>--execBatchAddKnowledge fieldnumber {} datas is null", fieldnumber);
                        continue;
                    }
                    // Each round copies the full DataSet and takes one window of vectorBatchLimit
                    // rows starting at start * vectorBatchLimit. With a limit of 100 and 250 rows,
                    // windows cover 0-99, 100-199 and 200-249; the last holds 50, cnt < 100, and
                    // the loop stops. With exactly 200 rows a third, empty window is still sent
                    // before stopping.
                    int start = 0;
                    while (true) {
                        int cnt = 0;
                        List<Object[]> datas = new ArrayList<>(vectorBatchLimit);
                        try (DataSet copyDataSet = dataSet.copy();
                             DataSet limitDataSet = copyDataSet.limit(start * vectorBatchLimit, vectorBatchLimit);
                             DataSet limitJoinDataSet = limitDataSet.copy()) {
                            for (Row row : limitJoinDataSet) {
                                List<Object> data = new ArrayList<>(3);
                                long id = row.getLong("id");
                                String name = row.getString("name");
                                data.add(name);
                                // Column layout is name, then simplename or an empty string
                                // whenever the organisation column exists, then id. An
                                // organisation without simplename falls to the else branch and
                                // still gets the filler, because conOrg is then true.
                                if ("bos_org".equals(fieldnumber) && StringUtils.isNotEmpty(row.getString("simplename"))) {
                                    String simplename = row.getString("simplename");
                                    data.add(simplename);
                                } else if (conOrg) {
                                    data.add("");
                                }
                                data.add(id);
                                datas.add(data.toArray());
                                cnt += 1;
                            }
                            log.info("<cwzdfx>--execBatchAddKnowledge datas {}", SerializationUtils.toJsonString(datas));
                            //批量新增知识库
                            flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                            // The exception leaves the paging loop and is caught per field number,
                            // so the remaining windows of this entity are skipped.
                            if (!flag) {
                                String errorMessage = ResManager.loadKDString("同步向量库失败。", "VectorSchemaHelper_2", "fi-psa-business", new Object[0]);
                                throw new KDBizException(errorMessage);
                            } else {
                                //如果新增成功，则保存同步数量
                                size += datas.size();
                                // Saving after every successful batch means a run that stops part
                                // way still records how many rows were sent.
                                logDy.set("synnum", size);
                                SaveServiceHelper.save(new DynamicObject[]{logDy});

                                // 不足一批说明已取完
                                if (cnt < vectorBatchLimit) {
                                    break;
                                }
                                start++;
                            }
                        }
                    }
                } finally {
                    // Releases DataSets held by the Algo engine after each field number, including
                    // after continue and after exceptions.
                    Algo.closeAllDataSet();
                }
            } catch (Exception e) {
                log.error("<cwzdfx>--execBatchAddKnowledge error ", e);
                return "false";
            }
        }
        // Returns a localized message instead of "true" or "false" when no field number produced
        // rows; the new log is then not saved.
        if (size <= 0) {
            return ResManager.loadKDString("无数据可同步。", "VectorSchemaHelper_1", "fi-psa-business", new Object[0]);
        }
        //保存同步日志记录
        logDy.set("synnum", size);
        SaveServiceHelper.save(new DynamicObject[]{logDy});
        log.info("execBatchAddKnowledge end");
        return "true";
    }

    /**
     * 执行批量增加维度向量元素（业务单元）
     *
     * @param logDy 新的同步日志
     * @param oldLogDy 旧的同步日志
     * @param schemaNumber 向量库key
     * @param fieldKeys 向量库知识库key
     * @param syntime 上次同步时间
     * @return 是否成功
     */
    private static boolean execBatchAddKnowledgePreset(DynamicObject logDy, DynamicObject oldLogDy, String schemaNumber,
                                                       List<String> fieldKeys, Date syntime) {
        // Incremental loading runs only when both a previous sync time and a previous log exist;
        // otherwise every enabled business unit is loaded. datas and cnt are shared across all
        // passes, so a part-filled batch from one pass is topped up by the next and flushed at the
        // end.
        boolean flag = false;
        int size = 0;
        try {
            int vectorBatchLimit = FAFCustomParamHelper.getVectorBatchLimit();
            List<Object[]> datas = new ArrayList<>(vectorBatchLimit);
            int cnt = 0;
            QFilter qFilter = new QFilter("enable", "=", "1");
            QFilter isbizorg = new QFilter("isbizorg", "=", true);
            // Limits organisations to one structure view by its number; the incremental filters
            // rebuild the same three conditions.
            QFilter viewNumber = new QFilter("structure.view.number", "=", "15");

            // 已同步过时执行增量逻辑
            if (!Objects.isNull(syntime) && !Objects.isNull(oldLogDy)) {
                log.info("execBatchAddKnowledgePreset increment execute");
                // Gathers every org id ever recorded as successful for this dimension from the
                // comma-separated billsuccess_tag of all its logs. A non-numeric entry throws and
                // ends the method through the outer catch, without saving the log.
                DynamicObjectCollection allLogs = QueryServiceHelper.query(
                        "psa_dim_vector_synlog", "id,billsuccess_tag",
                        new QFilter[]{
                                new QFilter("dimensionid", "=", oldLogDy.getString("dimensionid"))});
                Set<Long> successIds = new HashSet<>(8);
                if (allLogs != null) {
                    for (DynamicObject allLog : allLogs) {
                        String billsuccessTag = allLog.getString("billsuccess_tag");
                        if (StringUtils.isNotEmpty(billsuccessTag)) {
                            String[] split = billsuccessTag.split(",");
                            for (String sp : split) {
                                successIds.add(Long.parseLong(sp));
                            }
                        }
                    }
                }
                log.info("以往成功的条数{}", successIds.size());
                // First incremental pass selects enabled business units unchanged since the last
                // sync but never recorded as successful, so they are retried.
                QFilter failFilter = new QFilter("enable", "=", "1");
                failFilter.and("isbizorg", "=", true);
                failFilter.and("structure.view.number", "=", "15");
                failFilter.and("modifytime", "<=", syntime);
                failFilter.and("id", "not in", successIds);
                // 同步时间之前修改且未同步成功的组织
                DynamicObjectCollection failOrgColl = QueryServiceHelper.query("bos_org",
                        "id,name,number,simplename,enable,modifytime",
                        failFilter.toArray());
                log.info("execBatchAddKnowledgePreset bos_org size {}", failOrgColl.size());
                for (DynamicObject dy : failOrgColl) {
                    long orgId = dy.getLong("id");
                    String name = dy.getString("name");
                    String simplename = dy.getString("simplename");
                    List<Object> data = new ArrayList<>(3);
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    data.add(name);
                    if (StringUtils.isNotEmpty(simplename)) {
                        data.add(simplename);
                    } else {
                        data.add("");
                    }
                    data.add(orgId);
                    datas.add(data.toArray());
                    cnt += 1;
                    // A full batch is flushed and a fresh list started. With a limit of 100 and
                    // 230 rows, flushes happen at 100 and 200, and the last 30 go out after all
                    // passes.
                    if (cnt >= vectorBatchLimit) {
                        flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                        if (!flag) {
                            String errorMessage = ResManager.loadKDString("同步向量库失败。",
                                    "VectorSchemaHelper_2", "fi-psa-business", new Object[0]);
                            throw new KDBizException(errorMessage);
                        } else {
                            size += datas.size();
                            cnt = 0;
                            datas = new ArrayList<>(vectorBatchLimit);
                        }
                    }
                }
                // 禁用的组织单独收集，从向量库删除
                List<Object> forbiddenOrg = new ArrayList<>(8);
                // 再查一次修改时间大于时间节点以后的数据，这里不管禁不禁用都查出来，禁用的话需要删除
                QFilter filter4 = new QFilter("modifytime", ">", syntime);
                filter4.and("isbizorg", "=", true);
                filter4.and("structure.view.number", "=", "15");
                DynamicObjectCollection orgColl = QueryServiceHelper.query(
                        "bos_org", "id,name,number,simplename,enable,modifytime", filter4.toArray());
                for (DynamicObject dy : orgColl) {
                    String enable = dy.getString("enable");
                    long orgId = dy.getLong("id");
                    if ("0".equals(enable)) {
                        forbiddenOrg.add(orgId);
                        continue;
                    }
                    String name = dy.getString("name");
                    // Rows without a name are skipped in every pass, so they never reach the store
                    // or the count.
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    List<Object> data = new ArrayList<>(3);
                    data.add(name);
                    String simplename = dy.getString("simplename");
                    if (StringUtils.isNotEmpty(simplename)) {
                        data.add(simplename);
                    } else {
                        data.add("");
                    }
                    data.add(orgId);
                    datas.add(data.toArray());
                    cnt += 1;
                    if (cnt >= vectorBatchLimit) {
                        flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                        if (!flag) {
                            String errorMessage = ResManager.loadKDString("同步向量库失败。",
                                    "VectorSchemaHelper_2", "fi-psa-business", new Object[0]);
                            throw new KDBizException(errorMessage);
                        } else {
                            size += datas.size();
                            cnt = 0;
                            datas = new ArrayList<>(vectorBatchLimit);
                        }
                    }
                }
                // Deletion runs once after both passes; a failed deletion stops the run before the
                // log is saved, and deleted ids are not counted in synnum.
                if (forbiddenOrg.size() > 0) {
                    // 禁用的数据需要从向量库删除
                    if (!batchDelKnowledge(schemaNumber, forbiddenOrg)) {
                        String errorMessage = ResManager.loadKDString("同步向量库失败。",
                                "VectorSchemaHelper_2", "fi-psa-business", new Object[0]);
                        throw new KDBizException(errorMessage);
                    }
                }
            } else {
                // 第一次执行时全量新增
                log.info("execBatchAddKnowledgePreset first execute");
                // Skips an org id seen earlier in the same query result, so it is sent only once.
                Set<Long> enableOrgIds = new HashSet<>(8);
                DynamicObjectCollection orgColl = QueryServiceHelper.query("bos_org",
                        "id,name,number,simplename,enable,modifytime",
                        new QFilter[] {qFilter, isbizorg, viewNumber});
                log.info("execBatchAddKnowledgePreset bos_org size {}", orgColl.size());
                for (DynamicObject dy : orgColl) {
                    long orgId = dy.getLong("id");
                    // 相同的id就不执行了
                    if (enableOrgIds.contains(orgId)) {
                        continue;
                    }
                    enableOrgIds.add(orgId);
                    String name = dy.getString("name");
                    String simplename = dy.getString("simplename");
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    List<Object> data = new ArrayList<>(3);
                    data.add(name);
                    if (StringUtils.isNotEmpty(simplename)) {
                        data.add(simplename);
                    } else {
                        data.add("");
                    }
                    data.add(orgId);
                    datas.add(data.toArray());
                    cnt += 1;
                    if (cnt >= vectorBatchLimit) {
                        flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                        if (!flag) {
                            String errorMessage = ResManager.loadKDString("同步向量库失败。",
                                    "VectorSchemaHelper_2", "fi-psa-business", new Object[0]);
                            throw new KDBizException(errorMessage);
                        } else {
                            size += datas.size();
                            cnt = 0;
                            datas = new ArrayList<>(vectorBatchLimit);
                        }
                    }
                }
            }
            // Flushes the remainder shared by all passes, so size ends up equal to all rows added
            // in this run.
            if (datas.size() > 0) {
                flag = batchAddKnowledge(schemaNumber, fieldKeys, datas);
                if (!flag) {
                    String errorMessage = ResManager.loadKDString("同步向量库失败。",
                            "VectorSchemaHelper_2", "fi-psa-business", new Object[0]);
                    throw new KDBizException(errorMessage);
                }
                size += datas.size();
            }
            log.info("本次同步“业务单元”维度数量：" + size + "条。");
            // Saved even when size is 0, unlike the general path; any exception above skips this
            // save, is logged and makes the method return false.
            logDy.set("synnum", size);
            SaveServiceHelper.save(new DynamicObject[]{logDy});
        } catch (Exception e) {
            log.error("<cwzdfx>--execBatchAddKnowledgePreset error ", e);
            return false;
        }
        log.error("<cwzdfx>--execBatchAddKnowledgePreset end ");
        return true;
    }

}
