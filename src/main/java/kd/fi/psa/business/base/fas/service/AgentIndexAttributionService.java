/*
 * Validates a multi-group attribution request and expands each group into one attribution run for
 * each organization, period and combination of fixed dimension values. It then runs each one and
 * turns the outcomes into plain maps for the caller. checkParam must run first: it resolves the
 * attribution type and loads the agent index dimensions and FAF indexes onto each group. It also
 * narrows each group's analysis dimensions, and both the expansion and the output conversion later
 * read all of this from the group. The expansion caps the total number of runs at ten across all
 * groups. Every run's detail results go to processDimValueName in one call before any output map
 * is built, and the output ranks detail results by signed influence, by absolute influence and per
 * dimension.
 */
package kd.fi.psa.business.base.fas.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.fas.helper.FasIndexAttributionHelper;
import kd.fi.psa.business.base.fas.index.AgentIndexAttribution;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.model.AgentIndexAttributionParam;
import kd.fi.psa.business.base.fas.model.AgentIndexAttributionResult;
import kd.fi.psa.business.base.fas.model.AttributionDimValue;
import kd.fi.psa.business.base.fas.model.AttributionDimension;
import kd.fi.psa.business.base.fas.model.DimensionDetailResult;
import kd.fi.psa.business.base.fas.model.DimensionInfluence;
import kd.fi.psa.business.base.fas.service.dto.AgentIndexAttributionGroupResult;
import kd.fi.psa.business.base.fas.service.dto.AgentIndexParamGroup;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexOutput;
import kd.fi.psa.business.base.fas.service.dto.AnalysisAgentIndexParam;
import kd.fi.psa.business.base.fas.service.dto.DimensionGroup;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.business.helper.algorithm.attribution.DetailResult;
import kd.fi.psa.common.base.enums.AttributionResultCode;
import kd.fi.psa.common.base.enums.AttributionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;
import kd.fi.psa.common.base.model.anasystem.Dimension;

/**
 * 智能归因服务
 */
public class AgentIndexAttributionService {

    private static final Log logger = LogFactory.getLog(AgentIndexAttributionService.class);

    /**
     * Name handed to Algo.create when the cached calculation result is read back as a DataSet in
     * queryFasIndexDimValues.
     */
    private static final String ALGO_KEY = AgentIndexAttributionService.class.getName();

    /**
     * Resource project passed with every localized message key in this class.
     */
    private static final String FI_PSA_BUSINESS = "fi-psa-business";


    /**
     * Runs the whole request. The outer list from buildAgentIndexAttributionParams has one entry
     * per parameter group, in the same order as srcParam.getParamGroups(), which is why index i
     * pairs each run with its source group. Each run builds its own AgentIndexAttribution and
     * calls analysisRootCause once. Detail results from all runs are gathered into one list, and
     * each group result is converted only after that list has been processed.
     */
    public AnalysisAgentIndexOutput analysisFasIndex(AnalysisAgentIndexParam srcParam){
        checkParam(srcParam);
        List<List<AgentIndexAttributionParam>> totalGroupParams = buildAgentIndexAttributionParams(srcParam);
        AnalysisAgentIndexOutput output = new AnalysisAgentIndexOutput();
        List<DimensionDetailResult> totalDetailResults = new ArrayList<>();
        List<AgentIndexAttributionGroupResult> groupResults = new ArrayList<>();

        for(int i = 0; i < totalGroupParams.size(); i++){
            List<AgentIndexAttributionParam> groupParams = totalGroupParams.get(i);
            for(AgentIndexAttributionParam param : groupParams){
                AgentIndexAttribution attribution = new AgentIndexAttribution(param);
                AgentIndexAttributionResult attributionResult = attribution.analysisRootCause();
                totalDetailResults.addAll(attributionResult.getDimensionDetailResults());
                groupResults.add(new AgentIndexAttributionGroupResult(srcParam.getParamGroups().get(i),param,attributionResult));
            }
        }

        // Receives the detail results of all runs in a single call, after every run has finished
        // and before any conversion reads dimValueName from detail results.
        FasIndexAttributionHelper.processDimValueName(totalDetailResults);
        for(AgentIndexAttributionGroupResult groupResult : groupResults){
            output.addResult(convertFasIndexAttributionResult(srcParam,groupResult));
        }

        return output;
    }

    /**
     * 创建指标归因参数
     */
    private List<List<AgentIndexAttributionParam>> buildAgentIndexAttributionParams(AnalysisAgentIndexParam srcParam){
        // Holds one inner list per parameter group, added in group order. totalGroupCount
        // accumulates runs over all groups, and maxGroupCount caps it at ten. Example: a first
        // group with 2 organizations and 3 periods adds 6, and a second group with 1 organization
        // and 5 periods is then rejected because 6 + 5 > 10.
        List<List<AgentIndexAttributionParam>> totalParamList = new ArrayList<>(srcParam.getParamGroups().size());
        int totalGroupCount = 0,maxGroupCount = 10;
        for(AgentIndexParamGroup paramGroup : srcParam.getParamGroups()){

            List<AgentIndexAttributionParam> paramList = new ArrayList<>();
            // Organizations times periods, before any dimension grouping. Checking this at once
            // rejects an oversized request before dimension values are counted or queried.
            int groupCount = paramGroup.getOrgIds().size() * paramGroup.getPeriodIds().size();

            if(totalGroupCount + groupCount > maxGroupCount){
                throw new KDBizException(ResManager.loadKDString("计算规模超过限制，请减少组织、指标、或者期间等参数。", "AgentIndexAttributionService_1", FI_PSA_BUSINESS));
            }

            // With dimension groups, each fixed-value group multiplies the run count by its number
            // of values. The single group left without values (checkDimGroups allows at most one)
            // multiplies it by the number of values found in the index data.
            if(!CollectionUtils.isEmpty(paramGroup.getDimGroups())){
                int dimValueCount = 1;
                List<DimensionGroup> notEmptyDimValues =
                        paramGroup.getDimGroups().stream().filter(dimGroup -> !CollectionUtils.isEmpty(dimGroup.getDimValues())).collect(Collectors.toList());

                for(DimensionGroup dimGroup : notEmptyDimValues){
                    dimValueCount *= dimGroup.getDimValues().size();
                }

                // Example: 2 organizations × 1 period with groups of 2 and 3 values gives 2 × 6 =
                // 12, which exceeds the cap here before any query is made.
                groupCount *= dimValueCount;
                if(totalGroupCount + groupCount > maxGroupCount){
                    throw new KDBizException(ResManager.loadKDString("计算规模超过限制，请减少组织、指标、或者期间等参数。", "AgentIndexAttributionService_1", FI_PSA_BUSINESS));
                }

                // At most one such group exists. Its values are queried from the FAF index,
                // restricted to the requested organizations and periods, with the other groups'
                // fixed values passed as filters keyed by dimension id.
                DimensionGroup emptyDimValueGroup = paramGroup.getDimGroups().stream().filter(dimGroup -> CollectionUtils.isEmpty(dimGroup.getDimValues())).findFirst().orElse(null);
                List<AttributionDimValue> emptyDimValues = null;
                if(emptyDimValueGroup != null){
                    AttributionDimension dimension = paramGroup.getAgentIndexDimensions().get(emptyDimValueGroup.getDimNumber());
                    Map<Long,Object[]> dimFilters = notEmptyDimValues.stream().collect(Collectors.toMap(
                            dimGroup -> paramGroup.getAgentIndexDimensions().get(dimGroup.getDimNumber()).getDimId(),
                            dimGroup -> dimGroup.getDimValues().toArray()));

                    emptyDimValues = queryFasIndexDimValues(paramGroup.getFasIndex(),
                            paramGroup.getOrgIds(),paramGroup.getPeriodIds(),dimFilters,dimension);

                    // An empty query result would give an empty Cartesian product and so no runs
                    // for this group, so it is rejected with a message instead.
                    if(CollectionUtils.isEmpty(emptyDimValues)){
                        throw new KDBizException(ResManager.loadKDString("归因分析维度分组中维度数据不存在。", "AgentIndexAttributionService_12", FI_PSA_BUSINESS));
                    }

                    groupCount *= emptyDimValues.size();
                }

                // Final check once the queried count is known; only a group that passes adds its
                // count to the running total.
                if(totalGroupCount + groupCount > maxGroupCount){
                    throw new KDBizException(ResManager.loadKDString("计算规模超过限制，请减少组织、指标、或者期间等参数。", "AgentIndexAttributionService_1", FI_PSA_BUSINESS));
                }
                totalGroupCount += groupCount;

                // Maps each grouped dimension number to its candidate values. Fixed values are
                // wrapped with their names here, while the queried values already come back
                // wrapped.
                Map<String,List<AttributionDimValue>> dimValueMap = new HashMap<>(notEmptyDimValues.size() * 2);
                for(DimensionGroup dimGroup : notEmptyDimValues){
                    String dimNumber = dimGroup.getDimNumber();
                    AttributionDimension dimension = paramGroup.getAgentIndexDimensions().get(dimNumber);
                    dimValueMap.put(dimNumber, buildAttributionDimValues(dimension, dimGroup.getDimValues()));
                }

                if (emptyDimValueGroup != null) {
                    dimValueMap.put(emptyDimValueGroup.getDimNumber(),emptyDimValues);
                }

                // Each map holds one value per grouped dimension. Every organization and period is
                // paired with every map, so the number of params built equals the groupCount
                // checked above.
                List<Map<String,AttributionDimValue>> cartesianDimValues = buildCartesian(dimValueMap);
                for(Long orgId : paramGroup.getOrgIds()){
                    for(Long periodId : paramGroup.getPeriodIds()){
                        for(Map<String,AttributionDimValue> groupDimValue : cartesianDimValues){
                            // Organization and period filters are set inside
                            // buildAgentIndexAttributionParam. The grouped values are added
                            // afterwards, so each run filters on one organization, one period and
                            // one value of every grouped dimension.
                            AgentIndexAttributionParam param = buildAgentIndexAttributionParam(paramGroup,orgId,periodId,srcParam.getAttributionTypeEnum());
                            param.setAnalysisDims(paramGroup.getAnalysisDims());
                            param.putAllDimFilterValue(groupDimValue);
                            paramList.add(param);
                        }
                    }
                }
            }else{
                // Without dimension groups, each organization and period pair becomes exactly one
                // run; groupCount was already checked against the cap above.
                for(Long orgId : paramGroup.getOrgIds()){
                    for(Long periodId : paramGroup.getPeriodIds()){
                        AgentIndexAttributionParam param = buildAgentIndexAttributionParam(paramGroup,orgId,periodId,srcParam.getAttributionTypeEnum());
                        param.setAnalysisDims(paramGroup.getAnalysisDims());
                        paramList.add(param);
                    }
                }
                totalGroupCount += groupCount;
            }
            totalParamList.add(paramList);
        }
        return totalParamList;
    }

    /**
     * Builds the Cartesian product breadth-first. The queue starts with one empty map, and for
     * each dimension every queued map is taken out and replaced by one copy per value with that
     * dimension added. Example: {A:[a1,a2], B:[b1]} gives [{}], then [{A=a1},{A=a2}], then
     * [{A=a1,B=b1},{A=a2,B=b1}]. An empty value list empties the queue; an empty input map returns
     * an empty list rather than one empty combination.
     */
    private List<Map<String, AttributionDimValue>> buildCartesian(Map<String, List<AttributionDimValue>> dimValueMap) {
        List<Map<String, AttributionDimValue>> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(dimValueMap)) {
            return result;
        }

        LinkedList<Map<String,AttributionDimValue>> queue = new LinkedList<>();

        queue.add(new HashMap<>());

        for (Map.Entry<String,List<AttributionDimValue>> entry : dimValueMap.entrySet()) {
            // The size is read before the loop so that maps appended during this pass, which
            // already include the current dimension, are not expanded again.
            int size = queue.size();
            for (int i = 0; i < size; i++) {
                Map<String,AttributionDimValue> current = queue.poll();
                for (AttributionDimValue dimValue : entry.getValue()) {
                    Map<String, AttributionDimValue> newCombination = new HashMap<>(current);
                    newCombination.put(entry.getKey(), dimValue);
                    queue.add(newCombination);
                }
            }
        }
        // The queue itself is returned; as a LinkedList it satisfies the List return type.
        return queue;
    }

    /**
     * Validates the request and prepares it at the same time. It stores the resolved attribution
     * type on srcParam, and for each group it loads the dimensions and FAF indexes and settles the
     * analysis dimensions. Both the expansion and the result conversion depend on these. Any
     * failure throws KDBizException with a localized message.
     */
    private void checkParam(AnalysisAgentIndexParam srcParam){
        if(srcParam == null ||
            StringUtils.isEmpty(srcParam.getAttributionType()) ||
            srcParam.getDimTopN() <= 0 ||
            srcParam.getDimValueTopN() <= 0 ||
            srcParam.getDimValueAbsTopN() <= 0 ||
                CollectionUtils.isEmpty(srcParam.getParamGroups())){
            throw new KDBizException(ResManager.loadKDString("归因分析参数错误，请检查。","AgentIndexAttributionService_0", FI_PSA_BUSINESS));
        }

        // Resolved once and stored, so every group and every run uses the same enum value.
        AttributionTypeEnum attributionType = AttributionTypeEnum.getEnumByCode(srcParam.getAttributionType());
        srcParam.setAttributionTypeEnum(attributionType);

        for(AgentIndexParamGroup paramGroup : srcParam.getParamGroups()){
            if(paramGroup.getAgentIndexId() == null ||
                    paramGroup.getAgentIndexId() == 0 ||
                    paramGroup.getFasIndexId() == null ||
                    paramGroup.getFasIndexId() == 0){
                throw new KDBizException(ResManager.loadKDString("未指定归因分析指标。","AgentIndexAttributionService_3", FI_PSA_BUSINESS));
            }

            // Budget attribution also needs the budget index id, which initAgentIndexParamGroup
            // loads into a second FAF index.
            if( AttributionTypeEnum.BUDGET == attributionType) {
                if ( paramGroup.getBudgetIndexId() == null
                        || paramGroup.getBudgetIndexId() == 0) {
                    throw new KDBizException(ResManager.loadKDString("未指定归因分析指标。", "AgentIndexAttributionService_3", FI_PSA_BUSINESS));
                }
            }

            if(CollectionUtils.isEmpty(paramGroup.getOrgIds())){
                throw new KDBizException(ResManager.loadKDString("归因分析组织不能为空。","AgentIndexAttributionService_4", FI_PSA_BUSINESS));
            }
            if(CollectionUtils.isEmpty(paramGroup.getPeriodIds())){
                throw new KDBizException(ResManager.loadKDString("归因分析期间不能为空。","AgentIndexAttributionService_5", FI_PSA_BUSINESS));
            }

            // Must run before the checks below, which read the FAF index and agent index
            // dimensions it stores on the group. It also sets the default analysis dimensions: all
            // agent index dimensions except organization and period.
            initAgentIndexParamGroup(paramGroup, attributionType);

            // An explicit list of analysis dimension numbers replaces those defaults. Each number
            // must exist on the agent index and may not be the organization or period dimension of
            // the FAF index.
            if(!CollectionUtils.isEmpty(paramGroup.getAnalysisDimNumbers())){
                Map<String,AttributionDimension> analysisDims = new HashMap<>(paramGroup.getAnalysisDimNumbers().size() * 2);
                String orgDimNumber = paramGroup.getFasIndex().getDimensionOrg().getString("number");
                String periodDimNumber = paramGroup.getFasIndex().getDimensionPeriod().getString("number");

                for(String analysisDimNumber : paramGroup.getAnalysisDimNumbers()){
                    if(orgDimNumber.equals(analysisDimNumber) ||
                            periodDimNumber.equals(analysisDimNumber)){
                        throw new KDBizException(ResManager.loadKDString("指定分析维度不能包含“组织”或“期间”维度。","AgentIndexAttributionService_11", FI_PSA_BUSINESS));
                    }
                    if(!paramGroup.getAgentIndexDimensions().containsKey(analysisDimNumber)){
                        throw new KDBizException(ResManager.loadKDString("指定分析维度不存在。","AgentIndexAttributionService_13", FI_PSA_BUSINESS));
                    }
                    analysisDims.put(analysisDimNumber,paramGroup.getAgentIndexDimensions().get(analysisDimNumber));
                }
                paramGroup.setAnalysisDims(analysisDims);
            }
            // Grouped dimensions are removed from the analysis dimensions here, so the emptiness
            // check must come after this call. Example: an agent index with organization, period
            // and one more dimension, where that one is grouped, leaves nothing to analyse and is
            // rejected.
            checkDimGroups(paramGroup);
            if(paramGroup.getAnalysisDims().isEmpty()){
                throw new KDBizException(ResManager.loadKDString("没有可用的分析维度。","AgentIndexAttributionService_15", FI_PSA_BUSINESS));
            }
        }
    }

    /**
     * 校验归因维度分组参数，并按维度数据类型转换维度值。
     * 分组中的维度会从待分析维度中移除。
     */
    private void checkDimGroups(AgentIndexParamGroup paramGroup){
        // Without dimension groups nothing is checked or removed.
        if(CollectionUtils.isEmpty(paramGroup.getDimGroups())){
            return;
        }
        String orgDimNumber = paramGroup.getFasIndex().getDimensionOrg().getString("number");
        String periodDimNumber = paramGroup.getFasIndex().getDimensionPeriod().getString("number");

        // Counts groups that list no values, whose values are queried later; only one such group
        // is allowed.
        int emptyDimValueCount = 0;
        // Dimension numbers already seen, used to reject a dimension that appears in two groups.
        Set<String> dimNumbers = new HashSet<>(paramGroup.getDimGroups().size() * 2);
        for(DimensionGroup dimGroup : paramGroup.getDimGroups()){
            String dimNumber = dimGroup.getDimNumber();
            //只支持IN过滤
            if(StringUtils.isEmpty(dimNumber) || !"IN".equals(dimGroup.getCompare())){
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                        "AgentIndexAttributionService_6", FI_PSA_BUSINESS));
            }

            if(dimNumber.equals(orgDimNumber) || dimNumber.equals(periodDimNumber)){
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数中不能包含“组织”或“期间”维度。","AgentIndexAttributionService_10", FI_PSA_BUSINESS));
            }

            if(dimNumbers.contains(dimNumber)){
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组中维度重复。", "AgentIndexAttributionService_8", FI_PSA_BUSINESS));
            }

            dimNumbers.add(dimNumber);
            AttributionDimension dimension = paramGroup.getAgentIndexDimensions().get(dimNumber);
            if(dimension == null){
                throw new KDBizException(ResManager.loadKDString("归因分析维度分组中维度不存在。", "AgentIndexAttributionService_9", FI_PSA_BUSINESS));
            }
            // A dimension cannot be both a fixed filter and an explicitly requested analysis
            // dimension.
            if(paramGroup.getAnalysisDimNumbers() != null && paramGroup.getAnalysisDimNumbers().contains(dimNumber)){
               throw new KDBizException(ResManager.loadKDString("归因分析维度分组中的维度与指定分析维度重复。","AgentIndexAttributionService_14", FI_PSA_BUSINESS));
            }

            // Removal happens before the value checks, so a group with no values is still excluded
            // from analysis.
            paramGroup.getAnalysisDims().remove(dimNumber);//去除待分析维度中的前置维度
            List<Object> dimValues = dimGroup.getDimValues();

            if(CollectionUtils.isEmpty(dimValues)){
                if(++emptyDimValueCount > 1){ //只支持一个维度的所有值
                    throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                            "AgentIndexAttributionService_6", FI_PSA_BUSINESS));
                }
                continue;
            }

            // Values are converted in place to the dimension's data type, so the later filters and
            // combinations see Long or String values. Long dimensions parse the value's text, for
            // example the string "1001" becomes 1001L, and reject 0; non-numeric text makes
            // Long.parseLong throw NumberFormatException. String dimensions reject empty text, and
            // any other data type is rejected.
            for(int i = 0; i < dimValues.size(); i++){
                Object dimValue = dimValues.get(i);
                if(dimValue == null){
                    throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                            "AgentIndexAttributionService_6", FI_PSA_BUSINESS));
                }
                DataType dataType = dimension.getDataType();
                if(DataType.LongType.equals(dataType)){
                    long longDimValue = Long.parseLong(dimValue.toString());
                    if(longDimValue == 0){
                        throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                                "AgentIndexAttributionService_6", FI_PSA_BUSINESS));
                    }
                    dimValues.set(i, longDimValue);
                }else if(DataType.StringType.equals(dataType)){
                    String dimValueStr = dimValue.toString();
                    if(StringUtils.isEmpty(dimValueStr)){
                        throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                                "AgentIndexAttributionService_6", FI_PSA_BUSINESS));
                    }
                    dimValues.set(i, dimValueStr);
                }else{
                    throw new KDBizException(ResManager.loadKDString("归因分析维度分组参数错误。",
                            "AgentIndexAttributionService_6", FI_PSA_BUSINESS));
                }
            }
        }
    }


    /**
     * Loads one row per dimension entry of the agent index and maps each dimension number to an
     * AttributionDimension built from the cached psa_dimension record; Collectors.toMap throws
     * IllegalStateException if two entries share a number. It then loads the FAF index, plus the
     * budget FAF index for budget attribution. The organization and period dimensions are picked
     * out by the numbers the FAF index names. Default analysis dimensions are a copy of the map
     * minus those two, so later removals leave the agent index map unchanged.
     */
    private void initAgentIndexParamGroup(AgentIndexParamGroup paramGroup, AttributionTypeEnum attributionType){
        DynamicObjectCollection agentIndexDimCol = QueryServiceHelper.query("psa_agentindex",
                "dimentry.dimension.id,dimentry.dimension.number", new QFilter("id", "=",paramGroup.getAgentIndexId()).toArray());
        // No rows means the agent index id matched nothing.
        if(agentIndexDimCol.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("归因分析指标不存在。","AgentIndexAttributionService_7", FI_PSA_BUSINESS));
        }

        Map<String,AttributionDimension> agentIndexDimMap = agentIndexDimCol.stream().collect(Collectors.toMap(
                dy -> dy.getString("dimentry.dimension.number"),
                dy -> new AttributionDimension(new Dimension(BusinessDataServiceHelper.loadSingleFromCache(
                        dy.getLong("dimentry.dimension.id"), "psa_dimension")))));
        paramGroup.setAgentIndexDimensions(agentIndexDimMap);
        logger.info("指标清单id: {}, 指标归因分析维度id: {}",paramGroup.getAgentIndexId(), Arrays.toString(agentIndexDimMap.keySet().toArray()));

        FAFIndex fasIndex = FAFIndexDynamicObject.create(paramGroup.getFasIndexId()).getRoot();
        paramGroup.setFasIndex(fasIndex);

        String orgDimNumber = paramGroup.getFasIndex().getDimensionOrg().getString("number");
        String periodDimNumber = paramGroup.getFasIndex().getDimensionPeriod().getString("number");

        paramGroup.setOrgDimension(agentIndexDimMap.get(orgDimNumber));
        paramGroup.setPeriodDimension(agentIndexDimMap.get(periodDimNumber));

        if( AttributionTypeEnum.BUDGET == attributionType) {
            FAFIndex budgetFasIndex = FAFIndexDynamicObject.create(paramGroup.getBudgetIndexId()).getRoot();
            paramGroup.setBudgetFasIndex(budgetFasIndex);
        }

        Map<String,AttributionDimension> analysisDims = new HashMap<>(agentIndexDimMap);
        analysisDims.remove(orgDimNumber);
        analysisDims.remove(periodDimNumber);
        paramGroup.setAnalysisDims(analysisDims);
    }


    /**
     * Builds one run's parameters: the FAF indexes, the attribution type, and filter values for
     * exactly one organization and one period. Each value's display name is read from the
     * dimension's source entity through the cache. A missing record throws, naming the id. Grouped
     * dimension values are added by the caller.
     */
    private AgentIndexAttributionParam buildAgentIndexAttributionParam(AgentIndexParamGroup paramGroup, Long orgId, Long periodId,  AttributionTypeEnum attributionType ){
        AgentIndexAttributionParam param = new AgentIndexAttributionParam();

        param.setFasIndex(paramGroup.getFasIndex());
        param.setBudgetFasIndex(paramGroup.getBudgetFasIndex());
        param.setAttributionType(attributionType);

        //set org dim
        AttributionDimension orgDim = paramGroup.getOrgDimension();
        AttributionDimValue orgValue = new AttributionDimValue(orgDim);
        orgValue.setDimValue(orgId);
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgDim.getSrcEntityNum(), "name");
        if(orgDy == null){
            throw new KDBizException(String.format(ResManager.loadKDString("ID为%1$s的组织不存在。",
                    "AgentIndexAttributionService_16", FI_PSA_BUSINESS),orgId));
        }
        orgValue.setDimValueName(orgDy.getString("name"));
        param.putDimFilterValue(orgDim.getDimNumber(), orgValue);

        //set period dim
        AttributionDimension periodDim = paramGroup.getPeriodDimension();
        AttributionDimValue periodValue = new AttributionDimValue(periodDim);
        periodValue.setDimValue(periodId);
        DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, periodDim.getSrcEntityNum(), "name");
        if(periodDy == null){
            throw new KDBizException(String.format(ResManager.loadKDString("id为%1$s的期间不存在。",
                    "AgentIndexAttributionService_17", FI_PSA_BUSINESS),periodId));
        }
        periodValue.setDimValueName(periodDy.getString("name"));
        param.putDimFilterValue(periodDim.getDimNumber(), periodValue);

        return param;
    }


    /**
     * Turns one run into a map. resultCode and resultMsg are always set, the base and current
     * index values only on SUCCESS, and the group identity lists every filter value the run used.
     * Three rankings follow: dimValueResults keeps the first dimValueTopN detail results in the
     * order the attribution result supplies, dimValueAbsResults keeps the dimValueAbsTopN largest
     * by absolute influence, and dimResults groups results by dimension.
     */
    private Map<String,Object> convertFasIndexAttributionResult(AnalysisAgentIndexParam indexParam, AgentIndexAttributionGroupResult attributionGroupResult){
        AgentIndexParamGroup groupParam = attributionGroupResult.getParamGroup();
        AgentIndexAttributionParam attributionParam = attributionGroupResult.getAttributionParam();
        AgentIndexAttributionResult attributionResult = attributionGroupResult.getAttributionResult();

        Map<String,Object> result = new HashMap<>();
        result.put("resultCode",attributionResult.getResultCode().getCode());
        result.put("resultMsg",attributionResult.getResultMsg());

        if( AttributionResultCode.SUCCESS == attributionResult.getResultCode()){
            result.put("baseIndexValue",attributionResult.getBaseIndexValue().toPlainString());
            result.put("currentIndexValue",attributionResult.getCurrentIndexValue().toPlainString());
        }

        Map<String,Object> groupResult = new HashMap<>();
        groupResult.put("agentIndexId",groupParam.getAgentIndexId());
        groupResult.put("fasIndexId",groupParam.getFasIndexId());

        // Present only when a budget index id was given; it is required only for budget
        // attribution.
        if(groupParam.getBudgetIndexId() != null){
            groupResult.put("budgetIndexId",groupParam.getBudgetIndexId());
        }

        List<Map<String,Object>> dimGroups =
                attributionParam.getDimFilterValues().values().stream().map(dimValue->{
            Map<String,Object> dimGroup = new HashMap<>();
            dimGroup.put("dimNumber",dimValue.getDimNumber());
            dimGroup.put("dimName",dimValue.getDimName());
            dimGroup.put("dimValue",dimValue.getDimValue());
            dimGroup.put("dimValueName",dimValue.getDimValueName());
            return dimGroup;
        }).collect(Collectors.toList());

        groupResult.put("dimGroups",dimGroups);
        result.put("groupResult",groupResult);

        List<DimensionDetailResult> detailResults = attributionResult.getDimensionDetailResults().stream()
                .limit(indexParam.getDimValueTopN()).collect(Collectors.toList());

        result.put("dimValueResults",buildDimValueResults(groupParam, detailResults));

        // Sorted by absolute influence, largest first. Example: influences 5, -8 and 2 with
        // dimValueAbsTopN 2 give -8, then 5.
        detailResults = attributionResult.getDimensionDetailResults().stream()
                .sorted(Comparator.comparingDouble((DimensionDetailResult o) -> Math.abs(o.getInfluence())).reversed()).limit(indexParam.getDimValueAbsTopN())
                .collect(Collectors.toList());
        result.put("dimValueAbsResults",buildDimValueResults(groupParam, detailResults));

        result.put("dimResults",buildDimResults(indexParam.getDimTopN(),
                indexParam.getDimValueTopN(),
                groupParam,attributionResult));

        return result;

    }

    /**
     * Converts each detail result and adds its dimension number and name. The name is looked up in
     * the group's analysis dimensions, so every detail result is expected to belong to one of
     * them.
     */
    private List<Map<String,Object>> buildDimValueResults(AgentIndexParamGroup groupParam, List<DimensionDetailResult> detailResults){
        List<Map<String,Object>> dimValueResultList = new ArrayList<>(detailResults.size());
        for(DimensionDetailResult detailResult : detailResults){
            Map<String,Object> dimValueResult = convertDimensionDetailResult(detailResult);
            dimValueResult.put("dimNumber", detailResult.getDimNumber());
            dimValueResult.put("dimName", groupParam.getAnalysisDims().get(detailResult.getDimNumber()).getDimName());
            dimValueResultList.add(dimValueResult);
        }
        return dimValueResultList;
    }

    /**
     * Lists at most dimTopN dimensions, in the order given by getDimensionInfluences. Each entry
     * carries its influence and up to dimValueTopN positive and dimValueTopN negative detail
     * results for that dimension. Detail results with zero influence appear in neither list.
     */
    private List<Map<String,Object>> buildDimResults(int dimTopN,
                                                     int dimValueTopN,
                                                     AgentIndexParamGroup groupParam,
                                                     AgentIndexAttributionResult attributionResult){
        List<Map<String,Object>> dimResultList = new ArrayList<>();
        int dimCount = dimTopN;
        for(DimensionInfluence dimensionInfluence : attributionResult.getDimensionInfluences()){
            // Pre-decrement lets exactly dimTopN dimensions through: with dimTopN 2 the counter
            // goes 1, then 0, then -1, which stops the loop at the third dimension.
            if(--dimCount < 0){
                break;
            }
            Map<String,Object> dimResult = new HashMap<>();
            dimResult.put("dimNumber",dimensionInfluence.getDimNumber());
            dimResult.put("dimName",groupParam.getAnalysisDims().get(dimensionInfluence.getDimNumber()).getDimName());
            dimResult.put("dimInfluence",BigDecimal.valueOf(dimensionInfluence.getInfluence()).toPlainString());

            List<DimensionDetailResult> dimTotalDetailResultList = attributionResult.getDimensionDetailResults()
                    .stream().filter(detail -> detail.getDimNumber().equals(dimensionInfluence.getDimNumber()))
                    .collect(Collectors.toList());
            // Capacity for at most dimValueTopN positive plus dimValueTopN negative entries.
            List<DimensionDetailResult> returnDetailResults = new ArrayList<>(2*dimValueTopN);

            // Positive results keep the order of the attribution result; no sort is applied.
            List<DimensionDetailResult> topNList = dimTotalDetailResultList.stream().
                    filter(detail -> detail.getInfluence() > 0 ).
                    limit(dimValueTopN).
                    collect(Collectors.toList());
            returnDetailResults.addAll(topNList);

            // Sorting ascending and then limiting keeps the most negative values. The second sort
            // reverses them, so they follow the positives from smallest to largest magnitude.
            // Example: -1, -5, -3 with dimValueTopN 2 gives -5, -3 after the limit and -3, -5 in
            // the output.
            List<DimensionDetailResult> bottomNList = dimTotalDetailResultList.stream().
                    filter(detail -> detail.getInfluence() < 0 ).
                    sorted(Comparator.comparing(DetailResult::getInfluence))
                    .limit(dimValueTopN)
                    .sorted(Comparator.comparing(DetailResult::getInfluence).reversed())
                    .collect(Collectors.toList());
            returnDetailResults.addAll(bottomNList);

            dimResult.put("dimValueResults",returnDetailResults.stream().map(this::convertDimensionDetailResult).collect(Collectors.toList()));
            dimResultList.add(dimResult);
        }
        return dimResultList;
    }


    /**
     * A null detail becomes an empty map, and value and name are omitted when null. Influence and
     * index difference go through BigDecimal.valueOf(double), which uses the double's canonical
     * string, then toPlainString, so no exponent appears: 1.0E-5 is written as 0.000010.
     */
    private Map<String, Object> convertDimensionDetailResult(DimensionDetailResult detailResult){
        if(detailResult == null) {
            return new HashMap<>(0);
        }
        Map<String,Object> result = new HashMap<>();
        if(detailResult.getDimValue()!=null){
            result.put("dimValue",detailResult.getDimValue());
        }
        if(detailResult.getDimValueName()!=null){
            result.put("dimValueName",detailResult.getDimValueName());
        }
        result.put("dimValueInfluence", BigDecimal.valueOf(detailResult.getInfluence()).toPlainString());
        result.put("dimValueIndexDiff",BigDecimal.valueOf(detailResult.getDiff()).toPlainString());
        return result;
    }


    /**
     * Finds the values of the dimension that has no fixed values by running a mix calculation on
     * the FAF index. The filter map is copied first, so the caller's map is not changed. The
     * target dimension is added with an empty array, and the organization and period dimensions
     * with the requested ids. The calculation returns a cache id, whose cached data set is read
     * row by row from the target dimension's column, collecting distinct values.
     */
    private List<AttributionDimValue> queryFasIndexDimValues(FAFIndex fafIndex,
                                                             List<Long> orgIds,
                                                             List<Long> periodIds,
                                                             Map<Long,Object[]> dimFilters,
                                                             AttributionDimension dimension){
        Map<Long,Object[]> dimFiltersCopy = new HashMap<>(dimFilters);
        dimFiltersCopy.put(dimension.getDimId(), new Object[]{});
        dimFiltersCopy.put(fafIndex.getDimensionOrg().getLong("id"), orgIds.toArray());
        dimFiltersCopy.put(fafIndex.getDimensionPeriod().getLong("id"), periodIds.toArray());

        Map<String,Object> mixParams = new HashMap<>();
        mixParams.put("params",dimFiltersCopy);
        mixParams.put("comparisonType",FAFComparisonEnum.C_00.getCode());

        Map<String,Object> commit = FAFIndexServiceFactory.getCalculateService().commitMix(
                (Long)fafIndex.getPkValue(),null , mixParams);

        String cacheId = (String)commit.get("cacheId");
        Set<Object> dimValueSet = new HashSet<>();
        // try-with-resources closes the data set even if reading a row fails.
        try(DataSet dataSet = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create(ALGO_KEY), true)){
            for(Row row : dataSet){
                // Checked before adding, so collection stops only after the set exceeds ten,
                // keeping at most eleven distinct values. Any count above ten already breaks the
                // caller's cap of ten runs, so reading further rows would not change the outcome.
                if(dimValueSet.size() > 10){
                    break;
                }
                dimValueSet.add(row.get(dimension.getDimNumber()));
            }
        }
        // The set's iteration order, which HashSet leaves unspecified, becomes the order of the
        // returned values.
        return buildAttributionDimValues(dimension, dimValueSet);
    }

    /**
     * Wraps raw values in AttributionDimValue objects, in the collection's order. Display names
     * for all values come from one call to FasIndexAttributionHelper.queryDimValueName, using the
     * dimension's source entity and name property. A value missing from the returned map keeps an
     * unset name. Empty input returns an empty list without querying.
     */
    private List<AttributionDimValue> buildAttributionDimValues(AttributionDimension dimension, Collection<Object> dimValues){
        if(CollectionUtils.isEmpty(dimValues)){
            return new ArrayList<>(0);
        }
        Map<Object,Object> dimValueNameMap = FasIndexAttributionHelper.queryDimValueName(
                dimension.getSrcEntityNum(), dimension.getNameProperty(), dimValues);
        List<AttributionDimValue> attributionDimValues = new ArrayList<>(dimValues.size());
        for(Object dimValue : dimValues){
            AttributionDimValue attributionDimValue =new AttributionDimValue(dimension);
            attributionDimValue.setDimValue(dimValue);
            Object nameValue = dimValueNameMap.get(dimValue);
            if(nameValue != null){
                attributionDimValue.setDimValueName(nameValue.toString());
            }
            attributionDimValues.add(attributionDimValue);
        }
        return attributionDimValues;
    }

}
