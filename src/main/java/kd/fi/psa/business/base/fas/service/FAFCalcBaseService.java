/*
 * Shared base for index calculation services: commitMix loads and checks an index definition,
 * builds a FAFIndex from mix parameters and hands it to commit, which times and logs the
 * engine-specific execute of a subclass. The helpers serve those subclasses: buildResult shapes
 * the returned map, getGrouper and _link support grouping when an index has no dimensions, and the
 * two loadDimensionNames overloads build per-dimension id-to-name maps for translating result
 * rows, one limited to ids present in the result, the other reading whole basedata tables under a
 * row cap.
 */
package kd.fi.psa.business.base.fas.service;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.psa.business.base.fas.FAFIndexBusinessHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.IProcess;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.fas.dto.FAFComparisonDTO;

public abstract class FAFCalcBaseService implements ICalculateService {
    protected static final Log logger = LogFactory.getLog(FAFCalcBaseService.class);
    /**
     * Name of the helper column that subclasses add to one-column results and strip before
     * caching; getGrouper also falls back to it.
     */
    protected static final String _link = "_link";

    protected abstract Map<String, Object> execute(FAFIndex fasIndex, int timeout);

    @Override
    public Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("psa_fasindex");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, dataEntityType);
        FAFIndexDynamicObject fObject = FAFIndexDynamicObject.create(dynamicObject);
        fObject.checkEnable();
        fObject.checkPerm(useOrgId);

        FAFIndex fasIndex = fObject.calculateMix(mixParams, FAFComparisonDTO.parseComparisonType(mixParams));
        // Marking the source as "service" means subclasses skip the id-to-name mapping, which they
        // do only for "qing"; the timeout of 20 is used by subclasses as minutes of cache
        // lifetime.
        fasIndex.setRequestSource("service");
        fasIndex.setIncludeProcess(false);
        fasIndex.setMicroservice(true);
        Map<String, Object> commit = this.commit(fasIndex, 20);
        commit.put("comparisonMap", FAFUtils.convert(fasIndex.getLinkMap()));
        return commit;
    }

    @Override
    public Map<String, Object> commit(FAFIndex fasIndex, int timeout) {
        LocalDateTime startTime = LocalDateTime.now();
        logger.info("start: {} execute : {}", startTime,fasIndex.toString());
        Map<String, Object> result = this.execute(fasIndex, timeout);
        LocalDateTime endTime = LocalDateTime.now();
        logger.info("end: {} 耗时(毫秒): {}", endTime, Duration.between(startTime, endTime).toMillis());
        return result;
    }

    protected String[] getGrouper(IProcess process) {
        // With no grouping fields, grouping falls back to _link; when the data carries that column
        // with one constant value, as addLinkRow gives, all rows form a single group.
        String[] grouper = process.grouper();
        if (grouper.length == 0) {
            grouper = new String[]{_link};
        }
        return grouper;
    }

    protected Map<String, Object> buildResult(FAFIndex fasIndex, RowMeta rowMeta, String cacheId) {
        // LinkedHashMap keeps rowMeta before cacheId, and keys added later, such as comparisonMap
        // in commitMix, come after them.
        Map<String, Object> result = new LinkedHashMap<>(2);
        result.put("rowMeta", rowMeta);
        result.put("cacheId", cacheId);
        return result;
    }

    protected boolean containDateField(RowMeta rowMeta) {
        // Returns true at the first timestamp or date field; an empty row meta returns false.
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            if (field.getDataType().equals(DataType.TimestampType) || field.getDataType().equals(DataType.DateType)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Maps each dimension number to an id-to-name map for the dimensions keyed in mixParams
     * "params". Enum dimension maps come first; each basedata-bound dimension then gets a lookup
     * limited to the distinct values in the result column named by its number, replacing any enum
     * entry with that number. Missing or empty params give an empty map.
     */
    protected Map<String, Map<Object, String>> loadDimensionNames(DataSet dsResult, FAFIndex fasIndex) {
        try {
            HashMap<String, Map<Object, String>> result = new HashMap<>();
            Map<String, Object> mixParams = fasIndex.getMixParams();
            Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
            if (params != null && params.size() > 0) {
                Object[] pkvalus = params.keySet().toArray();
                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus,
                        EntityMetadataCache.getDataEntityType("psa_dimension"));
                Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
                result.putAll(enumDimMap);

                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    DynamicObject dimension = dimensionMap.get(entry.getKey());
                    String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
                    if (basedata != null) {
                        String number = dimension.getString("number");
                        Set<Object> ids = this.load(dsResult, number);
                        QFilter qFilter = new QFilter("id", "in", ids);
                        // 根据基础资料获取ID-NAME映射
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames", basedata, "id,name", qFilter.toArray(), null)) {
                            // Duplicate ids keep the first name seen instead of making
                            // Collectors.toMap throw.
                            Map<Object, String> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet,
                                    Spliterator.ORDERED), false).collect(Collectors.toMap(r -> r.get("id"), r -> r.getString("name"),
                                    (p, q) -> p));
                            result.put(dimension.getString("number"), collect);
                        }
                    }
                }
            }
            return result;
        } catch (KDException | NoSuchPropertyException ex) {
            throw ex;
        } catch (AlgoException ex) {
            logger.warn("index algo exception", ex);
            throw new KDBizException(new ErrorCode("algo exception", ex.getMessage()), new Object[0]);
        } catch (Exception ex) {
            logger.warn("index invalid params 003", ex);
            throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "fi-psa-business", new Object[0])), new Object[0]);
        }
    }

    private Set<Object> load(DataSet dataSet, String number) {
        // copy() leaves the caller's DataSet unread, which matters because execute maps and caches
        // it afterwards; grouping by the column gives one row per distinct value, read from column
        // 0.
        try (DataSet ds = dataSet.copy().groupBy(new String[]{number}).finish()) {
            Set<Object> set = new HashSet<>();
            for (Row row : ds) {
                set.add(row.get(0));
                // The check follows the add, so at most 48001 ids are collected: after the 48001st
                // add the size exceeds 48000 and the loop stops.
                if (set.size() > 48000) {
                    break;
                }
            }
            return set;
        }
    }

    /**
     * Same enum and per-dimension structure as the DataSet overload, but each basedata table is
     * read without an id list, so every row up to the query's 49999 limit is mapped.
     */
    protected Map<String, Map<Object, String>> loadDimensionNames(FAFIndex fasIndex) {
        try {
            HashMap<String, Map<Object, String>> result = new HashMap<>();
            Map<String, Object> mixParams = fasIndex.getMixParams();
            Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
            if (params != null && params.size() > 0) {
                Object[] pkvalus = params.keySet().toArray();
                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus,
                        EntityMetadataCache.getDataEntityType("psa_dimension"));
                Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
                result.putAll(enumDimMap);

                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    DynamicObject dimension = dimensionMap.get(entry.getKey());
                    String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
                    if (basedata != null) {
                        // 根据基础资料获取ID-NAME映射
                        QFilter qFilter = null;
                        // Organization names are restricted to the ids from
                        // OrgUnitServiceHelper.getAllOrg; other basedata tables are queried with
                        // no filter.
                        if ("bos_org".equals(basedata)) {
                            List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("15");
                            qFilter = new QFilter("id", "in", allOrg);
                        }
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames", basedata, "id,name", qFilter == null ? null : qFilter.toArray(), null, 49999)) {
                            Map<Object, String> collect = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet,
                                    Spliterator.ORDERED), false).collect(Collectors.toMap(r -> r.get("id"), r -> r.getString("name"),
                                    (p, q) -> p));
                            result.put(dimension.getString("number"), collect);
                        }
                    }
                }
            }
            return result;
        } catch (KDException | NoSuchPropertyException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.warn("index invalid params 004", ex);
            throw new KDBizException(new ErrorCode("invalid params", ResManager.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "fi-psa-business", new Object[0])), new Object[0]);
        }
    }
}
