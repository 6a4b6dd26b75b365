/*
 * Copies source bills of one entity into one or more middle-table entities and records each run in
 * a log entry. extract drives the whole run: initParam picks the begin date, then for each middle
 * table the fields are matched by name, source rows are queried, middle records are built,
 * outdated middle records are found and deleted, and the new records are saved. Subclasses name
 * the entities and can reshape the data set, add selectors, filters and extra records through the
 * protected hooks. The log object is created first and always saved last in its own transaction,
 * whether the run failed or not.
 */
package kd.fi.psa.business.contract.extract;

import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

public abstract class AbstractConcExtractService implements IConcExtractService {

    private static final Log logger = LogFactory.getLog(AbstractConcExtractService.class);

    /**
     * Declared final so the order of steps stays fixed: begin date, then per table query, build,
     * find deletions, hook, delete, save, then afterProcess.
     */
    @Override
    public final void extract(ConcExtractParam extractParam) {

        logger.info("extract extractParam: {}", extractParam);
        long beginTime = System.currentTimeMillis();

        // Every table's deletes and saves share this one new transaction, so a failure in any
        // table rolls back the work already done for earlier tables too.
        try(TXHandle txHandle = TX.requiresNew()) {

            // 创建抽取日志
            DynamicObject extractLog = createExtractLog();

            // 初始化参数
            try {
                // Must run before getQFilter, because the default and subclass filters read the
                // begin date that this call writes into extractParam.
                initParam(extractParam);

                List<String> middleTableEntityNames = getMiddleTableEntityName();

                // Maps each middle table that finished to the source bill ids it extracted; it is
                // written to the log only when every table finishes.
                Map<String, Set<Object>> middle4SourceIdMap = new HashMap<>(16);

                // 循环生成分析维度中间表的数据
                for (String middleTableEntityName : middleTableEntityNames) {
                    logger.info("extract middleTableEntityName: {}  begin", middleTableEntityName);
                    // Values are source field paths such as "billno" or "entry.amount", and they
                    // become the query selectors.
                    Map<String, String> middleFieldMap = getMiddleFieldMap(getExtractEntityName(), middleTableEntityName);
                    logger.info("extract middleFieldMap: {}", SerializationUtils.toJsonString(middleFieldMap));
                    DataSet sourceBillDataSet = QueryServiceHelper.queryDataSet("query_all" + middleTableEntityName,
                            getExtractEntityName(),
                            String.join(",", getSelectors(middleFieldMap.values())),
                            new QFilter[]{getQFilter(extractParam, middleTableEntityName)}, "", -1);

                    try {
                        // 初始化公共变量
                        DataSet sourceBillDS = initCommonVar(sourceBillDataSet);

                        // 源单id
                        Set<Object> sourceBillIds = new HashSet<>(64);
                        // 需要保存的中间表数据
                        List<DynamicObject> needSaveMiddleObjs = new ArrayList<>(64);
                        if (sourceBillDS != null && sourceBillDS.hasNext()) {
                            for (Row sourceRow : sourceBillDS) {
                                // A source bill with several entry rows yields several rows with
                                // the same id, and the set keeps each id once.
                                sourceBillIds.add(sourceRow.getLong("id"));
                                needSaveMiddleObjs.addAll(createMiddleTableData(sourceRow, middleTableEntityName, middleFieldMap));
                            }
                        }
                        logger.info("extract sourceBillIds: {}", SerializationUtils.toJsonString(sourceBillIds));

                        // 需要删除的中间表数据
                        List<Object> needDeleteMiddleIds = getDeleteOldDataIds(sourceBillIds, extractParam, middleTableEntityName);
                        // The ids are computed before the hook runs, so afterProcessByMiddleTable
                        // can still add or remove entries before anything is deleted.
                        logger.info("extract needDeleteMiddleIds: {}", SerializationUtils.toJsonString(needDeleteMiddleIds));

                        // 子类特殊处理
                        afterProcessByMiddleTable(middleTableEntityName, needDeleteMiddleIds, needSaveMiddleObjs);
                        logger.info("extract afterProcessByMiddleTable end .");

                        // 删除旧数据
                        deleteOldData(extractParam, needDeleteMiddleIds, middleTableEntityName);

                        // An empty list skips the save, while the deletions above have already
                        // run.
                        if (!needSaveMiddleObjs.isEmpty()) {
                            SaveServiceHelper.save(needSaveMiddleObjs.toArray(new DynamicObject[0]));
                        }

                        afterProcess(middleTableEntityName);

                        // Recorded only after this table's save succeeded; a thrown exception
                        // skips this and all later tables.
                        middle4SourceIdMap.put(middleTableEntityName, sourceBillIds);
                        logger.info("extract middleTableEntityName: {}  end", middleTableEntityName);
                    } finally {
                        // The query data set is closed even when building or saving throws, before
                        // control reaches the outer catch.
                        if (sourceBillDataSet != null) {
                            sourceBillDataSet.close();
                        }
                    }

                }

                // sourcebillids receives only the middle table names, and sourcebillids_tag
                // receives the full table-to-ids map.
                extractLog.set("sourcebillids", SerializationUtils.toJsonString(middle4SourceIdMap.keySet()));
                extractLog.set("sourcebillids_tag", SerializationUtils.toJsonString(middle4SourceIdMap));

            } catch (Exception e) {
                extractLog.set("status", "fail");
                // Messages longer than 255 characters are cut, so a 300-character message keeps
                // its first 255; a null message stays null.
                extractLog.set("errormessage", e.getMessage() != null && e.getMessage().length() > 255 ? e.getMessage().substring(0, 255) : e.getMessage());
                extractLog.set("errormessage_tag", getStackTraceMessage(e));
                // Marks the outer transaction for rollback instead of rethrowing, so callers of
                // extract never see the exception.
                txHandle.markRollback();
            } finally {
                // A separate new transaction lets the log survive the rollback of the outer one;
                // costtime is in milliseconds.
                try (TXHandle tx = TX.requiresNew()) {
                    extractLog.set("costtime", System.currentTimeMillis() - beginTime);
                    SaveServiceHelper.save(new DynamicObject[]{extractLog});
                }
            }

        }

    }

    /**
     * 获取本服务处理的实体名称
     */
    protected abstract String getExtractEntityName();

    /**
     * Each name is processed in list order, with a fresh field map and query per table.
     */
    protected abstract List<String> getMiddleTableEntityName();


    /**
     * Called once per middle table, after initParam has set the begin date; by default it keeps
     * bills modified since then with billstatus C.
     */
    protected QFilter getQFilter(ConcExtractParam extractParam, String middleTableEntityName) {
        QFilter filter = new QFilter("modifytime", ">=", extractParam.getBeginDate());
        filter.and("billstatus", "=", "C");
        return filter;
    }

    /**
     * Returning null tells extract that there are no rows to turn into middle records.
     */
    protected DataSet initCommonVar(DataSet sourceBillDataSet) {
        return sourceBillDataSet;
    }


    /**
     * Records returned here are extra middle records; createMiddleTableData appends the base
     * record to this list, and an empty list means only the base record is saved.
     */
    protected List<DynamicObject> personalizedAssignment(Row sourceRow, DynamicObject middleTableObj) {
        return new ArrayList<DynamicObject>(4);
    }


    /**
     * Both lists are the ones extract uses next, so changes made here decide what is deleted and
     * what is saved.
     */
    protected void afterProcessByMiddleTable(String middleTableEntityName, List<Object> needDeleteMiddleIds, List<DynamicObject> needSaveMiddleObjs) {

    }


    protected void afterProcess(String middleTableEntityName) {

    }

    /**
     * When not null, it is ANDed into the query that checks whether source bills of older middle
     * rows still match; null means only their existence is checked.
     */
    protected QFilter getQueryNoMatchBizFilter() {
        return null;
    }

    /**
     * Adds "id" and, for the first field on an entry, that entry's id; fields {billno,
     * entryentity.amount} give {billno, entryentity.amount, id, entryentity.id}.
     */
    protected Set<String> getSelectors(Collection<String> fields) {
        Set<String> selectors = new HashSet<>(32);
        selectors.addAll(fields);
        selectors.add("id");

        Optional<String> optional = fields.stream().filter(e -> e.contains(".")).findFirst();
        if (optional.isPresent()) {
            String entryKey = optional.get().split("\\.")[0];
            selectors.add(entryKey + ".id");
        }

        return selectors;
    }

    /**
     * 获取源单实体与中间表实体的映射
     * key：中间表字段名；value：源单字段名
     */
    private Map<String, String> getMiddleFieldMap(String entityName, String middleTableEntityName) {

        // Every field key of the source entity and its entry entities is mapped to the entity that
        // owns it; if one key appears in several entities, the last one iterated wins.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, EntityType> allEntities = entityType.getAllEntities();
        Map<String, String> bizField4EntityMap = new HashMap<>();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            for (String fieldKey : entry.getValue().getFields().keySet()) {
                bizField4EntityMap.put(fieldKey, entry.getKey());
            }
        }

        Map<String, String> middle4BizFieldMap = new HashMap<>();
        MainEntityType middleMainEntityType = EntityMetadataCache.getDataEntityType(middleTableEntityName);
        // Only fields of the middle table's main entity are matched, and fields with no same-named
        // source field are left for personalizedAssignment to fill.
        Set<String> middleFields = middleMainEntityType.getAllEntities().get(middleTableEntityName).getFields().keySet();

        for (String middleField : middleFields) {
            String sourceEntity = bizField4EntityMap.get(middleField);
            if (ObjectUtils.isEmpty(sourceEntity)) {
                continue;
            }
            // A field on the main source entity keeps its plain name, while one found on entry
            // "entryentity" as "amount" becomes "entryentity.amount".
            if (sourceEntity.equals(entityName)) {
                middle4BizFieldMap.put(middleField, middleField);
            } else {
                middle4BizFieldMap.put(middleField, sourceEntity + "." + middleField);
            }
        }
        return middle4BizFieldMap;
    }


    /**
     * A full update of a table without sourcebilltype empties the whole table; tables with
     * sourcebilltype are only ever cleared row by row, so that rows of other source types stay.
     */
    private void deleteOldData(ConcExtractParam extractParam, List<Object> needDeleteMiddleIds, String middleTableEntityName) {

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(middleTableEntityName);
        boolean hasSourceBillTypeField = entityType.getAllEntities().get(middleTableEntityName).getFields().containsKey("sourcebilltype");

        if (extractParam.isUpdateAll() && !hasSourceBillTypeField) {
            DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("TRUNCATE TABLE %s;", entityType.getAlias()));
        } else if (!needDeleteMiddleIds.isEmpty()) {

            List<Object[]> paramsList = new ArrayList<>(needDeleteMiddleIds.size());
            for (Object needDeleteMiddleId : needDeleteMiddleIds) {
                // Each middle id is bound as a BIGINT parameter to one batched DELETE by FID.
                SqlParameter[] param = new SqlParameter[]{new SqlParameter(":FID", Types.BIGINT, needDeleteMiddleId)};
                paramsList.add(param);
            }
            DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), String.format("DELETE FROM %s WHERE FID = ?;", entityType.getAlias()), paramsList);
        }
    }


    /**
     * Each mapped middle field is set from the row column with the source path name, so the column
     * names must match the values in middleFieldMap.
     */
    private List<DynamicObject> createMiddleTableData(Row sourceRow, String middleTableEntityName,
                                                      Map<String, String> middleFieldMap) {
        DynamicObject middleDataObj = BusinessDataServiceHelper.newDynamicObject(middleTableEntityName);
        for (Map.Entry<String, String> entry : middleFieldMap.entrySet()) {
            String middleField = entry.getKey();
            String sourceField = entry.getValue();
            middleDataObj.set(middleField, sourceRow.get(sourceField));
        }

        List<DynamicObject> appendMid = personalizedAssignment(sourceRow, middleDataObj);

        if (ObjectUtils.isEmpty(appendMid)) {
            // The singleton list is returned only on this path, and extract copies it with addAll.
            return Collections.singletonList(middleDataObj);
        } else {
            appendMid.add(middleDataObj);
            return appendMid;
        }

    }


    /**
     * Returns no ids when deleteOldData will empty the table anyway; otherwise it reads every
     * middle row, or only this entity's rows when sourcebilltype exists.
     */
    private List<Object> getDeleteOldDataIds(Set<Object> sourceBillIds, ConcExtractParam extractParam, String middleTableEntityName) {

        List<Object> needDeleteMiddleIds = new ArrayList<>(64);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(middleTableEntityName);
        boolean hasSourceBillTypeField = entityType.getAllEntities().get(middleTableEntityName).getFields().containsKey("sourcebilltype");

        if (extractParam.isUpdateAll() && !hasSourceBillTypeField) {
            return new ArrayList<>(2);
        }

        DataSet middleDataSet;

        if (hasSourceBillTypeField) {
            QFilter filter = new QFilter("sourcebilltype", "=", getExtractEntityName());
            middleDataSet = QueryServiceHelper.queryDataSet("query_all_middle", middleTableEntityName,
                    "id,sourcebillid", new QFilter[]{filter}, "", -1);
        } else {
            middleDataSet = QueryServiceHelper.queryDataSet("query_all_middle", middleTableEntityName,
                    "id,sourcebillid", new QFilter[]{}, "", -1);
        }

        try {
            if (middleDataSet.hasNext()) {
                Map<Long, List<Long>> oldId4SrcIdMap = new HashMap<>(32);
                for (Row row : middleDataSet) {
                    Long id = row.getLong("id");
                    Long sourceBillId = row.getLong("sourcebillid");
                    // Rows whose source bill was extracted in this run are deleted because they are
                    // rebuilt; the others are grouped by source bill id to be checked below.
                    if (sourceBillIds.contains(sourceBillId)) {
                        needDeleteMiddleIds.add(id);
                    } else {
                        // getOrDefault with put builds the group the first time a source bill id is
                        // seen.
                        List<Long> oldIds = oldId4SrcIdMap.getOrDefault(sourceBillId, new ArrayList<>(8));
                        oldIds.add(id);
                        oldId4SrcIdMap.put(sourceBillId, oldIds);
                    }
                }

                if (!ObjectUtils.isEmpty(oldId4SrcIdMap)) {
                    QFilter filter = new QFilter("id", "in", oldId4SrcIdMap.keySet());
                    QFilter queryNoMatchBizFilter = getQueryNoMatchBizFilter();
                    if (queryNoMatchBizFilter != null) {
                        filter.and(queryNoMatchBizFilter);
                    }
                    // Groups whose source bill no longer matches are deleted: with rows (1, src 10),
                    // (2, src 11) and (3, src 12), extracted ids {10} and only 11 still found, ids 1
                    // and 3 are deleted.
                    List<Object> newSourceBillIds = QueryServiceHelper.queryPrimaryKeys(getExtractEntityName(), new QFilter[]{filter}, "", -1);
                    for (Map.Entry<Long, List<Long>> entry : oldId4SrcIdMap.entrySet()) {
                        if (!newSourceBillIds.contains(entry.getKey())) {
                            needDeleteMiddleIds.addAll(entry.getValue());
                        }
                    }
                }
            }
        } finally {
            middleDataSet.close();
        }

        return needDeleteMiddleIds;
    }

    /**
     * Status starts as success and is overwritten only by the catch in extract; taskbegindate of a
     * successful log is what the next incremental run uses as its begin date.
     */
    private DynamicObject createExtractLog() {
        DynamicObject extractLog = BusinessDataServiceHelper.newDynamicObject("psa_extractconclog");
        extractLog.set("status", "success");
        extractLog.set("entity", getExtractEntityName());
        extractLog.set("taskbegindate", new Date());
        extractLog.set("traceid", RequestContext.get().getTraceId());
        return extractLog;
    }

    /**
     * Changes the passed param in place; a full update, or no successful log for this entity yet,
     * falls back to the earliest date.
     */
    private void initParam(ConcExtractParam param) {

        if (param.isUpdateAll()) {
            param.setBeginDate(getEarliestDate());
        } else {
            QFilter filter = new QFilter("entity.number", "=", getExtractEntityName());
            filter.and("status", "=", "success");
            // Fetches at most one row, the latest taskbegindate, so the next run picks up bills
            // modified since the last successful run began.
            DynamicObjectCollection nearExtractLogs = QueryServiceHelper.query("psa_extractconclog",
                    "taskbegindate",
                    new QFilter[]{filter},
                    "taskbegindate desc",
                    1);
            if (nearExtractLogs.size() == 1) {
                param.setBeginDate(nearExtractLogs.get(0).getDate("taskbegindate"));
            } else {
                param.setBeginDate(getEarliestDate());
            }
        }

    }

    /**
     * A fixed early floor date, so the modifytime filter admits older records; a ParseException is
     * wrapped in a KDException.
     */
    private Date getEarliestDate() {
        Date earliestDate;
        try {
            earliestDate = DateUtils.parseDate("1900-01-01", "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return earliestDate;
    }

    private String getStackTraceMessage(Throwable t) {

        StringBuilder sb = new StringBuilder();
        // Holds only the exception's own class, message and frames, one per line; causes are not
        // included.
        sb.append(t.getClass().getName()).append(':').append(t.getMessage()).append('\n');
        StackTraceElement[] stackArray = t.getStackTrace();
        for (StackTraceElement element : stackArray) {
            sb.append(element).append('\n');
        }
        return sb.toString();
    }


}
