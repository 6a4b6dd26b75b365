/*
 * Builds the inputs for an AI financial report and runs the AI agent that answers it. queryAgent
 * and queryAgentAsync send a question to an agent through the AI SDK and collect the streamed
 * reply. queryAgentWithProgress writes progress to ExecuteCache under the log id while it works
 * and stores the reply in psa_aireportlog under that same id. getAIReportLogContent reads the
 * reply back by that id. getRPTItemDatas fills one result object for an org and period: financial
 * indexes from four index models, then balance sheet, income and cash flow items from one analysis
 * model. Rows are grouped per report item and each group is turned into a DTO for the chosen
 * benchmark.
 */
package kd.fi.psa.business.aireport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.agent.AgentMessage;
import kd.ai.sdk.model.agent.RunAgentRequest;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.aireport.dto.RPTItemBalanceItemDTO;
import kd.fi.psa.business.aireport.dto.RPTItemFasIndexDTO;
import kd.fi.psa.business.aireport.dto.RPTItemFasindexParam;
import kd.fi.psa.business.aireport.dto.RPTItemFasindexResult;
import kd.fi.psa.business.aireport.dto.RPTItemIncomeFlowItemDTO;
import kd.fi.psa.business.aireport.dto.RPTItemItemDTO;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.constant.FIModelConstants;
import kd.fi.psa.common.enums.IndexValueTypeEnum;
import kd.fi.psa.common.enums.RPTItemBenchmarksEnum;
import kd.fi.psa.common.enums.RPTItemItemEnum;
import kd.fi.psa.common.util.PeriodIdUtils;

public class AIReportHelper {
    private static final Log log = LogFactory.getLog(AIReportHelper.class);

    private static final String ITEM_TYPE_BALANCE = "balance";
    private static final String ITEM_TYPE_INCOME = "income";
    private static final String ITEM_TYPE_CASHFLOW = "cashflow";

    /**
     * 供外部调用的异步方法
     *
     * @return 日志id
     */
    public static long queryAgentAsync(String agentNumber, String question) {
        // The id is generated before the background task starts, so the caller gets it at once.
        // The caller can then poll ExecuteCache for progress, and later read the saved reply with
        // getAIReportLogContent, using that one id.
        long logId = DB.genLongId("psa_aireportlog");
        ThreadPools.executeOnce("queryAgentAsync", () -> {
            queryAgentWithProgress(agentNumber, question, logId, true);
        });
        return logId;
    }

    public static long queryAgent(String agentNumber, String question) {
        // The call blocks until the reply is saved. No progress is written, because isAsync is
        // false here.
        long logId = DB.genLongId("psa_aireportlog");
        queryAgentWithProgress(agentNumber, question, logId, false);
        return logId;
    }

    /**
     * 查询大模型 session 级别
     *
     * @param agentNumber
     * @param question
     * @param logId
     * @param isAsync
     */
    public static void queryAgentWithProgress(String agentNumber, String question, long logId, boolean isAsync) {
        StringBuilder sb = new StringBuilder();
        // A fresh session id on every call means each question starts a new agent session. The
        // same id is stored in the log row as chatsessionid.
        String sessionId = UUID.randomUUID().toString();
        String logIdStr = String.valueOf(logId);
        try {
            // 初始化进度
            if (isAsync) {
                // Async progress moves through 10, 20, 80 and 100. Each step saves a new
                // ExcuteCacheInfo under the log id, with only the progress field set.
                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.setProgress(10);
                ExecuteCache.save(logIdStr, mCache);
            }
            // 创建SDK客户端
            SDKClient client = SDKClient.create();
            RunAgentRequest request = RunAgentRequest.builder()
                    .traceId(RequestContext.get().getTraceId())
                    .sessionId(sessionId)
                    .agentNumber(agentNumber)
                    .query(question).build();
            // 更新进度 - 已创建请求
            if (isAsync) {
                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.setProgress(20);
                ExecuteCache.save(logIdStr, mCache);
            }

            // Reads the streamed agent messages in arrival order and appends them to one buffer.
            // Chat messages add their text. Error messages add their description, or the default
            // text when the description is missing or empty. Other message kinds add nothing.
            client.getAgentService()
                    .runAgent(request)
                    .forEach(agentMessage -> {
                        if (agentMessage.isError()) {
                            String errorMsg = "调用失败";
                            if (agentMessage.getErrorData() != null) {
                                String desc = agentMessage.getErrorData().getDesc();
                                if (!ObjectUtils.isEmpty(desc)) {
                                    errorMsg = desc;
                                }
                            }
                            sb.append(errorMsg);
                        } else if (agentMessage.isChat()) {
                            AgentMessage.ChatData data = (AgentMessage.ChatData) agentMessage.getData();
                            sb.append(data.getMessage());
                        }

                    });
            // 更新进度 - 处理完成
            if (isAsync) {
                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.setProgress(80);
                ExecuteCache.save(logIdStr, mCache);
            }
        } catch (Exception e) {
            log.error(e);
            // The exception message is added after any text already collected. The error entry
            // cached under the log id therefore carries the partial reply plus the failure text.
            sb.append(e.getMessage());
            ExcuteCacheInfo mCache = new ExcuteCacheInfo();
            mCache.setErroMessage(sb.toString());
            ExecuteCache.save(logIdStr, mCache);
            // The return does not skip the finally block. The log row is still saved, with the
            // error text in its content, and async progress is still set to 100 afterwards.
            return ;
        } finally {
            // 保存日志
            String content = sb.toString();
            // Runs on success and on failure alike, so a log row with this id is written for every
            // call, unless saveAIReportLog itself fails and returns 0.
            saveAIReportLog(logId, agentNumber, sessionId, question, content);
            // 更新进度 - 保存完成
            if (isAsync) {
                ExcuteCacheInfo mCache = new ExcuteCacheInfo();
                mCache.setProgress(100);
                ExecuteCache.save(logIdStr, mCache);
            }
        }
    }

    /**
     * 获取大模型返回
     *
     * @param pkid
     * @return 返回内容，未找到时返回空字符串
     */
    public static String getAIReportLogContent(long pkid) {
        DynamicObject obj = QueryServiceHelper.queryOne("psa_aireportlog", "content_tag",
                new QFilter[]{new QFilter("id", "=", pkid)});
        // Returns an empty string when no row exists for this id. This happens, for example, while
        // an async query is still running and its log row has not yet been saved.
        if (obj == null || ObjectUtils.isEmpty(obj)) {
            return "";
        }
        return obj.getString("content_tag");
    }

    /**
     * 保存大模型日志
     *
     * @param id
     * @param agentNumber
     * @param sessionId
     * @param query
     * @param content
     * @return 日志id，保存失败返回0
     */
    protected static long saveAIReportLog(long id, String agentNumber, String sessionId, String query, String content) {
        long pkid = id;
        // A zero or negative id gets a newly generated one. queryAgentWithProgress always passes
        // the id it already handed to its caller, so the saved row matches the id that caller can
        // look up.
        if (pkid <= 0) {
            pkid = DB.genLongId("psa_aireportlog");
        }
        try {
            DynamicObject logEntity = BusinessDataServiceHelper.newDynamicObject("psa_aireportlog");
            logEntity.set("id", pkid);
            logEntity.set("creator", RequestContext.get().getCurrUserId());
            logEntity.set("createtime", TimeServiceHelper.now());
            // Stores 0 as the agent when the number is blank or matches no gai_agent row (see
            // getAgentIdByNumber).
            logEntity.set("agent", getAgentIdByNumber(agentNumber));
            logEntity.set("chatsessionid", sessionId);
            logEntity.set("query_tag", query);
            logEntity.set("content_tag", content);
            SaveServiceHelper.save(new DynamicObject[]{logEntity});
            return pkid;
        } catch (Exception e) {
            // Failures are logged and swallowed, so the finally block in queryAgentWithProgress
            // never throws from here. The only sign of failure is the return value 0.
            log.error("保存AI调用日志失败", e);
            return 0;
        }
    }

    /**
     * 获取RPT项目财务指标数据
     *
     * @param param 查询参数
     * @return RPT项目指标结果DTO
     */
    public static RPTItemFasindexResult getRPTItemDatas(RPTItemFasindexParam param) {
        // The result object is built from the parameters and may already be marked unsuccessful.
        // In that case nothing is queried and the result is returned as it is.
        RPTItemFasindexResult result = new RPTItemFasindexResult(param);

        // 验证参数
        if (!result.isSuccess()) {
            return result;
        }

        // The four steps add to the same result in order. If one throws, later steps are skipped,
        // but data gathered by earlier steps stays in the result next to the failure message.
        try {
            // 1. 获取财务指标
            getFasIndexes(result, param);

            // 2. 获取资产负债表项目
            getBalanceSheetItems(result, param);

            // 3. 获取利润表项目
            getIncomeStatementItems(result, param);

            // 4. 获取现金流量表项目
            getCashFlowStatementItems(result, param);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 获取财务指标数据
     *
     * @param result 结果DTO
     * @param param  查询参数
     */
    protected static void getFasIndexes(RPTItemFasindexResult result, RPTItemFasindexParam param) {
        // 构建查询条件
        QFilter qFilter = new QFilter("org", "=", param.getOrgId())
                .and("analysisperiod", "=", param.getPeriodId())
                .and("index_pk", "in", param.getFasindexIds())
                .and("index_valuetype", "=", IndexValueTypeEnum.ORIGINAL_VALUE.getCode());

        // 默认的四个财务指标模型id
        List<Long> fasIndexModelIds = Arrays.asList(2299612300350347264L,
                2299614282620360704L,
                2300731532093972480L,
                2300310182355297280L);
        // The same filter is run against each of the four fixed index models. It selects this org
        // and period, the requested index ids, and original values only.
        getFasIndexesByModelIds(result, fasIndexModelIds, qFilter, param.getUnitDivide());
    }

    /**
     * 根据模型id获取财务指标数据并转换为DTO
     *
     * @param result        结果DTO
     * @param fasIndexModelIds 财务指标模型id列表
     * @param qFilter       查询条件
     * @param unitDivide    单位缩放
     */
    private static void getFasIndexesByModelIds(RPTItemFasindexResult result, List<Long> fasIndexModelIds, QFilter qFilter, int unitDivide) {
        for (Long fasIndexModelId : fasIndexModelIds) {
            IndexModelBusinessDynamic modelBusinessDynamic = IndexModelBusinessDynamic.create(fasIndexModelId);
            // Each model keeps its own table, found through its table number. The DataSet is
            // closed by try-with-resources. Rows are appended to fasindexes in model order, and
            // each DTO gets unitDivide for amount scaling.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(AIReportHelper.class.getName(),
                    modelBusinessDynamic.getTableNumber(),
                    FIModelConstants.QUERY_FIINDEXMODEL_COLUMNS_STRING,
                    qFilter.toArray(),
                    "",
                    -1)) {
                if (dataSet == null) {
                    continue;
                }
                for (Row row : dataSet) {
                    result.getFasindexes().add(new RPTItemFasIndexDTO(row, unitDivide));
                }
            }
        }
    }

    /**
     * 获取资产负债表项目数据
     *
     * @param result 结果DTO
     * @param param    查询参数
     */
    protected static void getBalanceSheetItems(RPTItemFasindexResult result, RPTItemFasindexParam param) {
        // 构建期间ID列表
        List<Long> periodIds = buildBalanceSheetPeriodIds(param);
        // A balance sheet item is kept only if its current-period row passes the asset total check
        // done in calculateItem.
        List<RPTItemBalanceItemDTO> items = queryAndCalculate(param, periodIds, ITEM_TYPE_BALANCE);
        if (!ObjectUtils.isEmpty(items)) {
            result.getBalanceSheetItems().addAll(items);
        }
    }

    /**
     * 获取利润表项目数据
     */
    protected static void getIncomeStatementItems(RPTItemFasindexResult result, RPTItemFasindexParam param) {
        // Returns an empty list for a benchmark other than YOY, YTD or QOQ. queryAndCalculate then
        // returns no items, so no income items are added.
        List<Long> periodIds = buildAccumulatedPeriodIds(param);
        List<RPTItemIncomeFlowItemDTO> items = queryAndCalculate(param, periodIds, ITEM_TYPE_INCOME);
        if (!ObjectUtils.isEmpty(items)) {
            // Income and cash flow items share one list in the result. Income items are added
            // first, then cash flow items.
            result.getIncomeAndCashFlowItems().addAll(items);
        }
    }

    /**
     * 获取现金流量表项目数据
     */
    protected static void getCashFlowStatementItems(RPTItemFasindexResult result, RPTItemFasindexParam param) {
        List<Long> periodIds = buildAccumulatedPeriodIds(param);
        List<RPTItemIncomeFlowItemDTO> items = queryAndCalculate(param, periodIds, ITEM_TYPE_CASHFLOW);
        if (!ObjectUtils.isEmpty(items)) {
            result.getIncomeAndCashFlowItems().addAll(items);
        }
    }

    /**
     * 获取指定字段的金额，如果为null则返回0
     *
     * @param data  动态对象
     * @param field 字段名
     * @return 金额，null或0返回BigDecimal.ZERO
     */
    public static BigDecimal getAmount(DynamicObject data, String field) {
        if (data == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = data.getBigDecimal(field);
        // Null and numeric zero both become BigDecimal.ZERO. For example, a stored 0.00 is
        // returned as 0, without its scale of 2.
        return value != null && value.compareTo(BigDecimal.ZERO) != 0 ? value : BigDecimal.ZERO;
    }

    /**
     * 获取指定字段的金额，如果为null则返回0
     *
     * @param dataSet 数据行
     * @param field   字段名
     * @return 金额，null或0返回BigDecimal.ZERO
     */
    public static BigDecimal getAmount(Row dataSet, String field) {
        if (dataSet == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal value = dataSet.getBigDecimal(field);
        return value != null && value.compareTo(BigDecimal.ZERO) != 0 ? value : BigDecimal.ZERO;
    }

    /**
     * 根据单位除数换算金额
     *
     * @param unitDivide   单位除数，大于 1 才换算
     * @param periodAmount 原始金额
     * @return 换算后的金额
     */
    public static BigDecimal getAmountByUnit(int unitDivide, BigDecimal periodAmount) {
        // A divisor of 1 or less, or a zero amount, returns the amount unchanged. Any other
        // divisor divides to 4 decimal places, half up. For example, 123456 with unitDivide 10000
        // gives 12.3456, and 5 with 3 gives 1.6667.
        if (unitDivide <= 0 || unitDivide == 1 || BigDecimal.ZERO.compareTo(periodAmount) == 0) {
            return periodAmount;
        }
        return periodAmount.divide(BigDecimal.valueOf(unitDivide), 4, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 构建资产负债表的期间ID列表
     *
     * @param param 查询参数
     * @return 期间ID列表
     */
    private static List<Long> buildBalanceSheetPeriodIds(RPTItemFasindexParam param) {
        // The current period is always the first entry. YOY adds the same period of the previous
        // year and QOQ adds the previous month. Any other benchmark, YTD included, leaves only the
        // current period.
        List<Long> periodIds = new ArrayList<>(8);
        long currentPeriodId = param.getPeriodId();
        periodIds.add(currentPeriodId);

        // 根据基准期间类型添加不同的ID
        String benchmarks = param.getBenchmarks();
        if (RPTItemBenchmarksEnum.YOY.getValue().equals(benchmarks)) {
            // 同比：添加去年同期ID
            periodIds.add(PeriodIdUtils.getSamePeriodLastYear(currentPeriodId));
        } else if (RPTItemBenchmarksEnum.QOQ.getValue().equals(benchmarks)) {
            // 环比：添加上个月期间ID
            periodIds.add(PeriodIdUtils.getLastMonth(currentPeriodId));
        }

        return periodIds;
    }

    /**
     * 构建利润表、现金流量表的期间ID列表
     *
     * @param param 查询参数
     * @return 期间ID列表
     */
    private static List<Long> buildAccumulatedPeriodIds(RPTItemFasindexParam param) {
        // Unlike the balance sheet list, this one starts empty. Its content depends only on the
        // benchmark, and QOQ yields the current period and the one before it.
        List<Long> periodIds = new ArrayList<>(8);
        long currentPeriodId = param.getPeriodId();

        // 根据基准期间类型添加不同的ID
        String benchmarks = param.getBenchmarks();
        if (RPTItemBenchmarksEnum.YOY.getValue().equals(benchmarks)) {
            // 同比：添加同比所需的期间ID
            periodIds.addAll(PeriodIdUtils.getPeriodsForYoy(currentPeriodId));
        } else if (RPTItemBenchmarksEnum.YTD.getValue().equals(benchmarks)) {
            // 年初至今：添加从年初到本期间的所有期间ID
            periodIds.addAll(PeriodIdUtils.getPeriodsFromYearStart(currentPeriodId));
        } else if (RPTItemBenchmarksEnum.QOQ.getValue().equals(benchmarks)) {
            // 环比：添加本期及上个月的期间ID
            periodIds.add(currentPeriodId);
            periodIds.add(PeriodIdUtils.getLastMonth(currentPeriodId));
        }

        return periodIds;
    }

    /**
     * 查询期间数据并进行计算
     *
     * @param param       查询参数
     * @param periodIds   期间ID列表
     * @param itemType    报表项类型（balance, income, cashflow）
     * @return 计算结果列表
     */
    private static <T extends RPTItemItemDTO> List<T> queryAndCalculate(
            RPTItemFasindexParam param,
            List<Long> periodIds,
            String itemType) {
        // An empty period list returns early, so no database query is made.
        if (periodIds == null || periodIds.isEmpty()) {
            return Collections.emptyList();
        }
        // 构建查询条件并查询数据
        DynamicObjectCollection col = queryAnalysisModelData(param, periodIds, itemType);
        if (col.isEmpty()) {
            return Collections.emptyList();
        }

        // 按报表项分组
        Map<String, List<DynamicObject>> datasByReportItem = col.stream()
                .collect(Collectors.groupingBy(data -> data.getString("reportitem.number")));

        // 计算每个报表项
        List<T> result = new ArrayList<>(8);
        BigDecimal assetTotal = BigDecimal.ZERO;
        List<String> totalItemNubers = new ArrayList<>(8);
        // Only the balance type reads the current-period asset total, from report item BS41 and
        // field cmdemo001_00006, along with the list of total item numbers. For income and cash
        // flow, the total stays zero and the list stays empty. calculateItem ignores both on that
        // path.
        if(itemType.equals(ITEM_TYPE_BALANCE)){
            // 取出本期资产合计，用于校验各报表项
            List<DynamicObject> assetTotals = datasByReportItem.getOrDefault(RPTItemItemEnum.BS41.getValue(), Collections.emptyList());
            Optional<DynamicObject> opt = assetTotals.stream().filter(data -> param.getPeriodId() == data.getLong("analysisperiod")).findFirst();
            if(opt.isPresent()) {
                assetTotal = getAmount(opt.get(), "cmdemo001_00006");
            }
            totalItemNubers = RPTItemItemEnum.getTotalValues();
        }
        for (Map.Entry<String, List<DynamicObject>> entry : datasByReportItem.entrySet()) {
            List<DynamicObject> datas = entry.getValue();
            Map<Long, DynamicObject> periodMap = datas.stream()
                    .collect(Collectors.toMap(row -> row.getLong("analysisperiod"), row -> row, (existing, replacement) -> existing));

            // The unchecked cast holds only when the caller's element type matches itemType: the
            // balance DTO for balance, and the income/flow DTO for income and cash flow.
            T item = (T) calculateItem(periodMap, param, itemType, assetTotal, totalItemNubers);
            if (item != null) {
                result.add(item);
            }
        }

        return result;
    }

    /**
     * 根据报表项和期间ID查询特定的数据
     *
     * @param param    查询参数
     * @param periodIds 期间ID列表
     * @param itemType  报表项类型
     * @return 查询到的数据
     */
    private static DynamicObjectCollection queryAnalysisModelData(
            RPTItemFasindexParam param,
            List<Long> periodIds,
            String itemType) {
        // Every report item type is read from this one fixed analysis model.
        // RPTItemItemEnum.getGroupValues limits the rows to the report item numbers of the
        // requested type.
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(2299576060766870528L);
        QFilter qFilter = new QFilter("org", "=", param.getOrgId())
                .and("analysisperiod", "in", periodIds)
                .and("reportitem.number", "in", RPTItemItemEnum.getGroupValues(itemType));
        return QueryServiceHelper.query(modelBusinessDynamic.getTableNumber(),
                FIModelConstants.QUERY_FIANALYSISMODEL_COLUMNS_STRING,
                qFilter.toArray());
    }

    /**
     * 计算单个报表项
     *
     * @param periodMap  期间数据映射
     * @param param      查询参数
     * @param itemType   报表项类型
     * @param assetTotal 资产合计
     * @param itemNumbers 需要验证的报表编号
     * @return 计算结果
     */
    private static RPTItemItemDTO calculateItem(
            Map<Long, DynamicObject> periodMap,
            RPTItemFasindexParam param,
            String itemType,
            BigDecimal assetTotal, List<String> itemNumbers) {
        // 获取本期数据
        DynamicObject currentData = periodMap.get(param.getPeriodId());
        // An item with no row in the current period gets no DTO, even when comparison periods have
        // data.
        if (currentData == null) {
            return null;
        }

        // 根据类型创建计算对象
        if (ITEM_TYPE_BALANCE.equals(itemType)) {
            RPTItemBalanceItemDTO item = new RPTItemBalanceItemDTO(currentData);
            // calculate gets the full period map, so it can use comparison-period rows picked by
            // the benchmark in param.
            item.calculate(currentData,periodMap,param);
            // A balance item that fails the check against the asset total and total item numbers
            // is dropped.
            if(!item.validate(assetTotal, itemNumbers)){
                return null;
            }
            return item;
        } else {
            RPTItemIncomeFlowItemDTO item = new RPTItemIncomeFlowItemDTO(currentData);
            item.calculate(currentData,periodMap,param);
            return item;
        }
    }

    /**
     * Returns 0 when the number is blank or no gai_agent row matches, so the log can still be
     * saved without an agent link.
     */
    private static Long getAgentIdByNumber(String agentNumber) {
        if (ObjectUtils.isEmpty(agentNumber)) {
            return 0L;
        }
        QFilter filter = new QFilter("number", "=", agentNumber);
        DynamicObject data = QueryServiceHelper.queryOne("gai_agent", "id", new QFilter[]{filter});
        if (data == null || ObjectUtils.isEmpty(data)) {
            return 0L;
        }
        return data.getLong("id");
    }
}
