/*
 * Copies contract bills of entity mscon_contract into two middle tables, then rebuilds a
 * per-period summary table from them. The base class drives the run. initCommonVar fills lookup
 * caches for each source data set, and personalizedAssignment fills one middle row per bill, plus
 * extra copies for additional counterparties. afterProcessByMiddleTable adds flags drawn from
 * performance, legal and review documents, and afterProcess regroups psa_contractanaly into
 * psa_contractsumanaly. The instance fields are shared state across these calls: sfBillIds and
 * periodIds only grow during a run, so the summary step sees only periods recorded earlier, and
 * the legal and review queries see only contracts marked signed earlier. Summaries are rolled up
 * an organization tree, so each parent org also carries its descendants' totals.
 */
package kd.fi.psa.business.contract.extract;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.common.constant.AnlsConstants;
import kd.fi.psa.common.constant.ConcConstant;

/**
 * 合同抽取同步—实现类
 * 
 */
public class ContractExtractServiceImpl extends AbstractConcExtractService {

    /**
     * 分析期间（key：分析期间id）
     */
    private Map<Object, DynamicObject> periods;

    /**
     * 分析期间map（key：日期，yyyyMM）
     */
    private Map<Integer, Long> analysisPeriodMap = new HashMap<>(32);

    /**
     * 合同分类
     * key:合同分类id
     * value:一级合同分类id
     */
    private Map<Long, Long> contTypeMap = new HashMap<>(32);

    /**
     * 签约主体
     * key：合同id
     * value：主体id
     */
    private Map<Long, Long> selfOrgMap = new HashMap<>(16);

    /**
     * 城市
     * key：签约主体, value:城市
     */
    private Map<Long, Long> cityMap = new HashMap<>(16);

    /**
     * 省份
     * key:城市,value:省份
     */
    private Map<Long, Long> provinceMap = new HashMap<>(32);

    /**
     * 往来单位数据
     * key:往来单位id, value:往来单位data
     */
    private Map<Long, DynamicObject> csDatas = new HashMap<>(16);

    /**
     * 已签约的来源单据ID
     */
    private Set<Long> sfBillIds = new HashSet<>(32);

    /**
     * 更新过的分析期间ID
     */
    Set<Long> periodIds = new HashSet<>(4);

    /**
     * 合同统计分析数据类型
     */
    DynamicObjectType sumDt = EntityMetadataCache.getDataEntityType("psa_contractsumanaly");

    /**
     * 合同抽取同步的初始化数据准备（可以提升性能）
     *
     * @param sourceBillDataSet 源单据数据
     * @return 源单据数据
     */
    @Override
    protected DataSet initCommonVar(DataSet sourceBillDataSet) {
        // With no source rows the caches are not touched, so periods keeps its previous value
        // (null on a fresh instance), and the data set is returned unchanged.
        if (!sourceBillDataSet.hasNext()) {
            return sourceBillDataSet;
        }

        // 获取分析期间
        periods = ContractHelper.getAnalysisPeriod(analysisPeriodMap);
        // 获取合同一级分类
        contTypeMap = ContractHelper.getLevel1ContType();
        // 获取省份/城市的map
        provinceMap = ContractHelper.getProvince();
        // 获取所有合同涉及主体map（包含往来单位）
        csDatas = ContractHelper.getCSData(sourceBillDataSet, selfOrgMap);

        // 遍历签约主体，获取所在城市行政区的签约主体的map
        QFilter filter = new QFilter("id", "in", selfOrgMap.values())
            .and("city.country", "in", new Long[]{1000001L, 1000003L, 1000004L, 1000005L});
        // Finds each signing org's city, limited to orgs in selfOrgMap whose city country id is
        // one of the listed ids; an org outside this filter gets no cityMap entry and later
        // resolves to province 0.
        DataSet orgDs = QueryServiceHelper.queryDataSet("", "bos_org", "id,city,city.longnumber", new QFilter[]{filter}, "");
        for (Row row : orgDs) {
            // cityMap is only added to and never cleared here, so entries from earlier data sets
            // remain.
            cityMap.put(row.getLong("id"), row.getLong("city"));
        }
        orgDs.close();

        return sourceBillDataSet;
    }

    /**
     * 合同抽取同步的普通字段赋值（根据不同单据类型实现不同逻辑）
     *
     * @param row            单据数据
     * @param middleTableObj 中间表数据
     * @return 增加的中间表数据
     */
    @Override
    protected List<DynamicObject> personalizedAssignment(Row row, DynamicObject middleTableObj) {
        // The base class fills the common fields first; the type-specific fields below are added
        // on top of them.
        super.personalizedAssignment(row, middleTableObj);
        // Extra middle rows returned to the caller; only the counterparty branch adds to this
        // list, one copy per additional counterparty.
        List<DynamicObject> appendMid = new ArrayList<>(4);
        String middleTableName = middleTableObj.getDynamicObjectType().getName();
        Long sourceBillId = row.getLong("id");
        // 录入来源单据id
        middleTableObj.set("sourcebillid", sourceBillId);
        // 根据业务时间匹配存储所属分析期间
        Date bizTime = row.getDate("biztime");
        // Without a business time nothing below runs: no period, year or month is written, and for
        // psa_contractanaly not even the id, the counts or the sfBillIds entry; only sourcebillid
        // has been set.
        if (ObjectUtils.isEmpty(bizTime)) {
            return appendMid;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizTime);
        middleTableObj.set("year", calendar.get(Calendar.YEAR));
        // Calendar月份从0开始，有些地方需要加1
        middleTableObj.set("month", calendar.get(Calendar.MONTH) + 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        // The yyyyMM text is parsed as an integer key into analysisPeriodMap: a business time in
        // month 7 of year Y gives Y*100+7. A month with no analysis period stores 0.
        middleTableObj.set("analysisperiod", analysisPeriodMap.getOrDefault(Integer.parseInt(sdf.format(bizTime)), 0L));
        // 收支方向
        middleTableObj.set("paydirect", row.get("conttype.paydirect"));

        // The middle table's entity name selects which branch fills the object.
        if ("psa_contractanaly".equals(middleTableName)) {
            Long contStatusId = row.getLong("contstatus");
            // sfBillIds collects the bills whose status equals this id (the signed status per the
            // code's comment); afterProcessByMiddleTable limits the legal and review queries to
            // this set, which is never cleared.
            if (1739036356614569984L == contStatusId) {
                // 已签约状态
                sfBillIds.add(sourceBillId);
            }
            // 设置单号
            middleTableObj.set("id", sourceBillId);
            // 一级合同分类
            middleTableObj.set("conttype1", contTypeMap.getOrDefault(row.getLong("conttype"), 0L));

            // 类型 0单据统计
            middleTableObj.set("type", "0");
            // 合同数量
            middleTableObj.set("count", 1);
            // Only bills with this status set the signed count and amount, so sfamount stays unset
            // for every other status.
            if (1739036356614569984L == contStatusId) {
                // 已签订合同数——已签状态记录一个数量
                middleTableObj.set("sfcount", 1);
                // 签约总额——已签状态下记录签约总额
                middleTableObj.set("sfamount", row.getBigDecimal("signallamount"));
            }
            // 签约主体
            Long selfOrg = selfOrgMap.getOrDefault(row.getLong("id"), 0L);
            // selfOrgMap is keyed by contract id and filled by ContractHelper.getCSData; the
            // province is reached through two lookups, org to city and then city to province, and
            // a miss at either step gives 0.
            middleTableObj.set("selforg", selfOrg);
            // 签约主体所在城区
            Long city = cityMap.getOrDefault(selfOrg, 0L);
            // 签约主体所在省份
            middleTableObj.set("province", provinceMap.getOrDefault(city, 0L));
            // 往来单位CS相关字段
            updateCSData(middleTableObj, row);
            // 模板合同数量——合同形式A
            if ("A".equals(row.getString("contform"))) {
                // Only contract form A counts as a template contract. In the test below, compareTo
                // >= 0 means an amount of exactly 10,000,000 counts as major while 9,999,999.99
                // does not.
                middleTableObj.set("modelcount", 1);
            }
            // 重大合同数量
            if (row.getBigDecimal("signallamount").compareTo(new BigDecimal(10000000)) >= 0) {  // 合同总金额1000W以上
                // 重大合同数量
                middleTableObj.set("majorcount", 1);
                //重大合同金额
                middleTableObj.set("majoramount", row.getBigDecimal("signallamount"));
            }
            // 逾期合同数量
            Date bizTimeEnd = row.getDate("biztimeend");  // 合同结束时间
            // Now is passed through ContractHelper.getDataFormat with true, and the end time is
            // compared to that value. A null end time skips both the overdue count and
            // offdelaycount.
            Date now = ContractHelper.getDataFormat(new Date(), true);  // 当天零点的时间
            if (bizTimeEnd != null && bizTimeEnd.compareTo(now) < 0) {  // 合同结束时间小于今天
                // Overdue needs both an end time before now and the signed status id.
                if (1739036356614569984L == contStatusId) {  // 已签订状态
                    middleTableObj.set("overduecount", 1);
                }

                // 违约合同数量
                if (1748676337922600960L != contStatusId) {
                    // offdelaycount is set for a past end time unless the status equals the id
                    // compared above, whether or not the bill is signed.
                    middleTableObj.set("offdelaycount", 1);
                }
            }

            // 变更数量
            if ("B".equals(row.getString("changestatus"))) {
                // Change status B marks the bill as changed and copies its full signed amount into
                // excamount, not a difference.
                middleTableObj.set("exccount", 1);  // 变更数量
                middleTableObj.set("excamount", row.getBigDecimal("signallamount"));  // 变更金额
            }

            // 履约状态
            middleTableObj.set("performstatus", "A");
        } else if ("psa_counterpartanaly".equals(middleTableName)) {
            // 往来单位分析相关字段（各个主体）
            // 甲方
            buildCSData(csDatas.get(row.getLong("parta")), middleTableObj, appendMid);
            // 乙方
            buildCSData(csDatas.get(row.getLong("partb")), middleTableObj, appendMid);
            // 丙方
            buildCSData(csDatas.get(row.getLong("partc")), middleTableObj, appendMid);
            // 丁方
            buildCSData(csDatas.get(row.getLong("partd")), middleTableObj, appendMid);
        }
        // appendMid is empty for psa_contractanaly; for the counterparty table it holds the copies
        // made in buildCSData.
        return appendMid;
    }

    /**
     * 构建往来单位分析信息
     *
     * @param counterPartBill 往来单位数据
     * @param middleTableObj  中间表单据
     * @param appendMid       增加的中间表数据
     */
    private void buildCSData(DynamicObject counterPartBill, DynamicObject middleTableObj, List<DynamicObject> appendMid) {
        // A party slot with no cached counterparty adds nothing.
        if (counterPartBill == null) {
            return;
        }

        // 根据业务时间匹配存储所属分析期间
        Date bizTime = middleTableObj.getDate("biztime");
        // The business time here is read from middleTableObj, not from the source row.
        if (ObjectUtils.isEmpty(bizTime)) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        // Same yyyyMM lookup as in personalizedAssignment, written before any copy below so that
        // copies carry the period.
        middleTableObj.set("analysisperiod", analysisPeriodMap.getOrDefault(Integer.parseInt(sdf.format(bizTime)), 0L));

        // The first counterparty with data fills middleTableObj itself. Once customer or supplier
        // is already set, each later one goes into a full copy appended to appendMid: with parta
        // and partc present, the original holds parta and one appended copy holds partc. A
        // counterparty whose customer and supplier are both null leaves the object reusable, so
        // the next one overwrites it in place.
        if (middleTableObj.get("customer") != null || middleTableObj.get("supplier") != null) {
            DynamicObjectType dt = middleTableObj.getDynamicObjectType();
            DynamicObject newMiddleTableObj = new DynamicObject(dt);
            // 属性拷贝
            for (IDataEntityProperty property : dt.getProperties()) {
                String propertyName = property.getName();
                // Every property is copied, including the previous counterparty's customer,
                // supplier and flags, which the lines below then overwrite.
                newMiddleTableObj.set(propertyName, middleTableObj.get(propertyName));
            }
            // Reassigning the parameter affects only this call; the caller's object keeps the
            // earlier counterparty.
            middleTableObj = newMiddleTableObj;
            appendMid.add(middleTableObj);
        }

        // Both customer and supplier sides are written as they stand, so a counterparty holding
        // only one side leaves the other as whatever the cached object returns.
        middleTableObj.set("customer", counterPartBill.get("customer"));
        middleTableObj.set("customermasterid", counterPartBill.get("customermasterid"));
        middleTableObj.set("supplier", counterPartBill.get("supplier"));
        middleTableObj.set("suppliermasterid", counterPartBill.get("suppliermasterid"));

        // 同期客商——黑名单
        middleTableObj.set("isblack", counterPartBill.getBoolean("isblack"));
        // 同期客商——灰名单
        middleTableObj.set("isgrey", counterPartBill.getBoolean("isgrey"));
        // 同期客商——关联方
        middleTableObj.set("isinternal", counterPartBill.getBoolean("isinternal"));
    }

    /**
     * 更新往来单位相关信息到合同分析中间表
     *
     * @param bill 合同分析中间表
     * @param row  源单据
     */
    private void updateCSData(DynamicObject bill, Row row) {
        // 合同关联的往来单位标签
        Map<String, Boolean> csMap = new HashMap<>(4);
        // All four parties feed one flag map; each flag ends true if any present party has it.
        judgeCS(csDatas.get(row.getLong("parta")), csMap);
        judgeCS(csDatas.get(row.getLong("partb")), csMap);
        judgeCS(csDatas.get(row.getLong("partc")), csMap);
        judgeCS(csDatas.get(row.getLong("partd")), csMap);

        // 关联方数量
        if (csMap.get("isinternal") != null && csMap.get("isinternal")) {
            // The related-party count is set regardless of status, unlike the black and grey
            // counts below.
            bill.set("internalcount", 1);
        }

        // Status and signed amount are read from the middle row here, not from the source row.
        if (1739036356614569984L == bill.getLong("contstatus")) {  // 已签订状态
            // 黑名单数量
            if (csMap.get("isblack") != null && csMap.get("isblack")) {
                // The blacklist amount is the contract's full signed amount, counted once however
                // many of its parties are blacklisted.
                bill.set("blackcount", 1);  // 黑名单数量
                bill.set("blackamount", bill.getBigDecimal("signallamount"));  // 黑名单金额
            }
            // 灰名单数量
            if (csMap.get("isgrey") != null && csMap.get("isgrey")) {
                bill.set("greycount", 1);  // 灰名单数量
                bill.set("greyamount", bill.getBigDecimal("signallamount"));  // 灰名单金额
            }
        }
    }

    /**
     * 判断往来单位的行为
     *
     * @param counterPartBill 往来单位数据
     * @param csMap           往来单位标签
     */
    private void judgeCS(DynamicObject counterPartBill, Map<String, Boolean> csMap) {
        if (counterPartBill == null) {
            return;
        }
        // 关联方
        if (csMap.get("isinternal") == null || !csMap.get("isinternal")) {
            // A flag that is already true is never overwritten, so each flag is a running OR:
            // parties with false, true, false leave isblack true.
            csMap.put("isinternal", counterPartBill.getBoolean("isinternal"));
        }
        // 黑名单
        if (csMap.get("isblack") == null || !csMap.get("isblack")) {
            csMap.put("isblack", counterPartBill.getBoolean("isblack"));
        }
        // 灰名单
        if (csMap.get("isgrey") == null || !csMap.get("isgrey")) {
            csMap.put("isgrey", counterPartBill.getBoolean("isgrey"));
        }
    }

    /**
     * 保存中间表之后，对数据针对其它单据关联的数据，时间在周期内的进行更新
     *
     * @param middleTableEntityName 中间表实体名称
     * @param needDeleteMiddleIds   需要删除的id
     * @param needSaveMiddleObjs    需要保存的数据，带有更新的分析信息
     */
    @Override
    protected void afterProcessByMiddleTable(String middleTableEntityName, List<Object> needDeleteMiddleIds, List<DynamicObject> needSaveMiddleObjs) {
        super.afterProcessByMiddleTable(middleTableEntityName, needDeleteMiddleIds, needSaveMiddleObjs);
        // Only psa_contractanaly gets the extra flags; the counterparty table stops after the base
        // handling.
        if (!"psa_contractanaly".equals(middleTableEntityName)) {
            return;
        }
        // 处理需要删除的数据
        if (!ObjectUtils.isEmpty(needDeleteMiddleIds)) {
            // The periods of rows being deleted are read from psa_contractanaly by id and added to
            // periodIds, so those periods are rebuilt in afterProcess even when nothing is saved.
            DataSet ds = QueryServiceHelper.queryDataSet("query_analysisperiod", "psa_contractanaly", "analysisperiod",
                new QFilter[]{new QFilter("id", "in", needDeleteMiddleIds)}, "", -1);
            // Several deleted rows in one period give a single period id.
            ds = ds.distinct();  // 根据分析期间去重
            for (Row row : ds) {
                periodIds.add(row.getLong("analysisperiod"));
            }
        }

        // 保存之前，更新交易相关字段
        if (ObjectUtils.isEmpty(needSaveMiddleObjs)) {
            // With nothing to save, only the periods of deleted rows are recorded.
            return;
        }
        Map<Long, DynamicObject> dataMap = new HashMap<>(32);
        for (DynamicObject needSaveMiddleObj : needSaveMiddleObjs) {
            periodIds.add(needSaveMiddleObj.getLong("analysisperiod"));
            // dataMap is keyed by source bill id; if two saved rows share a source id, only the
            // last one receives the updates below.
            dataMap.put(needSaveMiddleObj.getLong("sourcebillid"), needSaveMiddleObj);
        }

        // 履约状态和倒签数量——合同履约计划
        updatePerformData(dataMap, "mscon_performplanin");
        // 合同履约计划（另一方向）
        updatePerformData(dataMap, "mscon_performplanout");

        // 纠纷数量 合同纠纷登记
        updateLegalData(dataMap, sfBillIds, "conl_disputeregistration");
        // 诉讼/仲裁数量 法务案件
        updateLegalData(dataMap, sfBillIds, "conl_case");

        // 复核不通过数量
        updateExamineData(dataMap, sfBillIds);

        // 风险合同数量 风险合同金额——纠纷、诉讼、逾期、黑灰名单、复核不通过任一大于0即为风险合同
        for (DynamicObject bill : dataMap.values()) {
            // 任一大于0
            if ((bill.getLong("disputcount") > 0) || bill.getLong("casecount") > 0
                || bill.getLong("overduecount") > 0 || bill.getLong("blackcount") > 0
                || bill.getLong("greycount") > 0 || bill.getLong("examinecount") > 0) {
                // The risk test runs last because it reads the dispute, case and review counts
                // written just above; overdue, black and grey counts come from
                // personalizedAssignment.
                bill.set("riskcount", 1);
                bill.set("riskamount", bill.getBigDecimal("signallamount"));
            }
        }
    }

    /**
     * 更新履约相关数据
     *
     * @param dataMap    数据
     * @param entityName 表名
     */
    private void updatePerformData(Map<Long, DynamicObject> dataMap, String entityName) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }

        // Only performance plans with billstatus C are read, and only those whose source is a
        // contract in this batch.
        QFilter filter = new QFilter("billstatus", "=", 'C');
        filter.and("srcbillentity", "=", "mscon_contract");
        filter.and("srcbillid", "in", dataMap.keySet());
        DataSet dataSet = QueryServiceHelper.queryDataSet("query_perform", entityName,
            "srcbillid,auditdate,performstatus", new QFilter[]{filter}, "", -1);
        // Several plans for one contract are applied in query order, so the last row's
        // performstatus wins, while backdatingcount stays 1 once any plan qualifies.
        for (Row row : dataSet) {
            DynamicObject bill = dataMap.get(row.getLong("srcbillid"));
            bill.set("performstatus", row.get("performstatus"));
            // Both dates pass through ContractHelper.getDataFormat with true before comparison. A
            // missing date on either side skips the back-dating check, but performstatus has
            // already been copied.
            Date auditDate = ContractHelper.getDataFormat(row.getDate("auditdate"), true);
            Date bizTime = ContractHelper.getDataFormat(bill.getDate("biztime"), true);
            if (auditDate == null || bizTime == null) {
                continue;
            }
            // 审核日期早于业务日期记为倒签（一条即可）
            if (auditDate.compareTo(bizTime) < 0) {
                // Only a strictly earlier audit date counts; equal dates do not.
                bill.set("backdatingcount", 1);
            }
        }
        dataSet.close();
    }

    /**
     * 更新法务相关数据
     *
     * @param dataMap    数据
     * @param sfBillIds  已签约的来源单据id
     * @param entityName 表名
     */
    private void updateLegalData(Map<Long, DynamicObject> dataMap, Set<Long> sfBillIds, String entityName) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }

        // The query matches sfBillIds rather than dataMap, so it finds only contracts marked
        // signed during this run.
        QFilter filter = new QFilter("relatecontract.srcbillid", "in", sfBillIds);
        // fieldKey defaults to casecount; the dispute entity switches it to disputcount and adds
        // its own status condition.
        String fieldKey = "casecount";
        if ("conl_disputeregistration".equals(entityName)) {
            // 纠纷数量
            filter.and("disputestatus", "=", "C");
            fieldKey = "disputcount";
        } else if ("conl_case".equals(entityName)) {
            // 诉讼/仲裁数量
            filter.and("casestatus", "in", new String[]{"F", "I", "J", "K", "L", "M", "O", "P"});
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet("query_legal", entityName,
            "id,relatecontract.srcbillid srcbillid", new QFilter[]{filter}, "", -1);
        // 一个只算一条
        dataSet = dataSet.groupBy(new String[]{"srcbillid"}).finish();
        // Grouping by source bill id collapses several disputes or cases on one contract into one
        // row: three cases on a contract still set casecount to 1.
        for (Row row : dataSet) {
            DynamicObject bill = dataMap.get(row.getLong("srcbillid"));
            if (bill == null) {
                continue;
            }
            bill.set(fieldKey, 1);
        }
        dataSet.close();
    }

    /**
     * 更新复核相关数据
     *
     * @param dataMap    数据
     * @param sfBillIds  已签约的来源单据id
     */
    private void updateExamineData(Map<Long, DynamicObject> dataMap, Set<Long> sfBillIds) {
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }

        // A review record matches when an entry has examinestatus B, its source entity is the
        // contract entity, and its source bill is in sfBillIds.
        QFilter filter = new QFilter("examineentry.examinestatus", "=", "B");  // 分录复核未通过
        filter.and("examsrcentity", "=", "mscon_contract");
        filter.and("examsrcbillid", "in", sfBillIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet("query_examine", "mscon_examinerecord",
            "id,examsrcbillid", new QFilter[]{filter}, "", -1);
        // Grouping by source bill id means several failed reviews on one contract set examinecount
        // to 1 only once.
        dataSet = dataSet.groupBy(new String[]{"examsrcbillid"}).finish();
        for (Row row : dataSet) {
            DynamicObject bill = dataMap.get(row.getLong("examsrcbillid"));
            if (bill == null) {
                continue;
            }
            bill.set("examinecount", 1);  // 复核不通过数量
        }
        dataSet.close();
    }

    /**
     * 保存之后批量操作
     *
     * @param middleTableEntityName 中间表的实体名称
     */
    @Override
    protected void afterProcess(String middleTableEntityName) {
        super.afterProcess(middleTableEntityName);

        // periodIds holds every period recorded in this run from deleted and saved rows. With none
        // recorded, or for the counterparty table, no summary is rebuilt.
        if (ObjectUtils.isEmpty(periodIds) || !"psa_contractanaly".equals(middleTableEntityName)) {
            return;
        }

        // 删除合同统计分析
        DeleteServiceHelper.delete("psa_contractsumanaly",
            new QFilter[]{new QFilter("analysisperiod", "in", periodIds)});

        // 汇总纬度
        Set<String> groupSelectors = new HashSet<>(16);
        // The summary rows for these periods were deleted just above, so every summary row for
        // them is recreated below from the whole middle table, not only from the changed bills.
        // The group keys are signing org, period, currency and pay direction.
        groupSelectors.add("org");  // 签约主体
        groupSelectors.add("analysisperiod");
        groupSelectors.add("settlecurrency");
        groupSelectors.add("paydirect");

        // 汇总度量
        Set<String> sumSelectors = new HashSet<>(16);
        // The measures are summed per group; updateMeasure later adds them up the org tree and
        // across pay directions.
        sumSelectors.add("internalcount");
        sumSelectors.add("modelcount");
        sumSelectors.add("count");
        sumSelectors.add("signallamount");
        sumSelectors.add("sfcount");
        sumSelectors.add("sfamount");
        sumSelectors.add("riskcount");
        sumSelectors.add("riskamount");
        sumSelectors.add("offdelaycount");
        sumSelectors.add("backdatingcount");
        sumSelectors.add("examinecount");
        sumSelectors.add("exccount");
        sumSelectors.add("excamount");
        // The query selects both the group keys and the measures.
        Set<String> selectors = new HashSet<>(16);
        selectors.addAll(groupSelectors);
        selectors.addAll(sumSelectors);

        // 构建组织树
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // The org tree is built once for view AnlsConstants.VIEW_ID, starting at the root org, and
        // reused for every period.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(AnlsConstants.VIEW_ID);
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setId(OrgUnitServiceHelper.getRootOrgId());
        List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);

        for (Long analysisPeriodId : periodIds) {
            // 获取分析期间
            DynamicObject period = periods.get(analysisPeriodId);
            // Periods missing from the cached periods map are skipped.
            if (period == null) {
                continue;
            }
            // Rows are picked by business time within the period's start and end dates inclusive,
            // not by their stored analysisperiod.
            QFilter dateFilter = new QFilter("biztime", ">=", period.getDate("startdate"))
                .and("biztime", "<=", period.getDate("enddate"));

            DataSet ds = QueryServiceHelper.queryDataSet("query_ymonth", "psa_contractanaly",
                String.join(",", selectors), new QFilter[]{dateFilter}, "", -1);
            // A period with no rows saves nothing, so its summaries stay deleted.
            if (!ds.hasNext()) {
                ds.close();
                continue;
            }
            GroupbyDataSet groupbyDataSet = ds.groupBy(groupSelectors.toArray(new String[]{}));
            for (String sumSelector : sumSelectors) {
                groupbyDataSet = groupbyDataSet.sum(sumSelector);
            }
            ds = groupbyDataSet.finish();
            // 按主体汇总，不含上下级关系
            Map<String, DynamicObject> groupMap = new HashMap<>(32);
            for (Row row : ds) {
                // Keys have the form org_currency_paydirect; buildTree splits them on the
                // underscore and takes the first part as the org id.
                String key = row.get("org") + "_" + row.get("settlecurrency") + "_" + row.get("paydirect");
                DynamicObject bill = new DynamicObject(sumDt);
                groupMap.put(key, bill);

                bill.set("org", row.get("org"));
                bill.set("year", period.get("year"));
                bill.set("month", period.get("month"));
                bill.set("analysisperiod", row.get("analysisperiod"));
                bill.set("settlecurrency", row.get("settlecurrency"));
                bill.set("paydirect", row.get("paydirect"));
                // Type 1 marks per-org, per-direction rows; they hold only the org's own contracts
                // until buildTree adds those of its descendants.
                bill.set("type", "1");
                for (String sumSelector : sumSelectors) {
                    bill.set(sumSelector, row.get(sumSelector));
                }
            }
            ds.close();

            // 构建上下级关系——递归组织架构树，从最下级开始向上累加
            buildTree(rootOrgId, treeChildren, groupMap, sumSelectors);

            // After the roll-up, a second pass merges pay directions under the key org_currency
            // with type 2. For an org with one currency, direction rows with counts 3 and 4 yield
            // one type 2 row with count 7.
            Map<String, DynamicObject> sumMap = new HashMap<>(32);
            for (DynamicObject bill : groupMap.values()) {
                String key = bill.getLong("org") + "_" + bill.get("settlecurrency");
                // The first time a key appears a new row is created, and put keeps that row so
                // that later directions add into the same object.
                DynamicObject groupBill = sumMap.getOrDefault(key, new DynamicObject(sumDt));
                sumMap.put(key, groupBill);

                groupBill.set("org", bill.getLong("org"));
                groupBill.set("year", period.get("year"));
                groupBill.set("month", period.get("month"));
                groupBill.set("analysisperiod", bill.getLong("analysisperiod"));
                groupBill.set("settlecurrency", bill.get("settlecurrency"));
                groupBill.set("type", 2);

                updateMeasure(groupBill, bill, sumSelectors);
            }
            // The two key forms have different numbers of parts, so adding the type 2 rows
            // replaces no type 1 row.
            groupMap.putAll(sumMap);

            // 保存结果
            if (!groupMap.isEmpty()) {
                // All rows for this period, type 1 and type 2, are saved in a single save
                // operation.
                OperationServiceHelper.executeOperate("save", "psa_contractsumanaly",
                    groupMap.values().toArray(new DynamicObject[]{}), OperateOption.create());
            }
        }
    }

    /**
     * 更新针对度量对象
     *
     * @param groupBill    分组对象
     * @param bill         汇总对象
     * @param sumSelectors 度量
     */
    private void updateMeasure(DynamicObject groupBill, DynamicObject bill, Set<String> sumSelectors) {
        // Adds each measure of bill into groupBill according to the runtime type of bill's value:
        // Long or Integer counts add as long, BigDecimal amounts use add, and any other value,
        // including null, is skipped. A groupBill count of 2 plus a bill count of 3 gives 5.
        for (String sumSelector : sumSelectors) {
            Object billValue = bill.get(sumSelector);
            if (billValue instanceof Long || billValue instanceof Integer) {  // 数字类型，汇总次数的字段
                groupBill.set(sumSelector, groupBill.getLong(sumSelector) + bill.getLong(sumSelector));
            } else if (billValue instanceof BigDecimal) {
                groupBill.set(sumSelector, groupBill.getBigDecimal(sumSelector).add(bill.getBigDecimal(sumSelector)));
            }
        }
    }

    /**
     * 构建上下级树对应的数据
     *
     * @param parent        父节点id
     * @param treeChildren  树子节点
     * @param groupMap      按主体汇总的数据
     * @param sumSelectors  度量数据
     */
    private void buildTree(Long parent, List<TreeNode> treeChildren, Map<String, DynamicObject> groupMap, Set<String> sumSelectors) {
        // Leaf nodes end the recursion.
        if (CollectionUtils.isEmpty(treeChildren)) {
            return;
        }
        Set<String> groupKeys = groupMap.keySet();
        for (TreeNode node : treeChildren) {
            String children = node.getId();
            // Children are finished before their rows are added to parent, so each child's totals
            // already include its whole subtree. With A over B over C, C's 2 contracts go into B,
            // making B 3 together with its own 1, and A then receives 3.
            buildTree(Long.valueOf(children), node.getChildren(), groupMap, sumSelectors);

            // Parent rows created here go into appendMap and are merged after the scan, because
            // groupMap is being iterated.
            Map<String, DynamicObject> appendMap = new HashMap<>(32);
            for (Map.Entry<String, DynamicObject> entry : groupMap.entrySet()) {
                // Every key is scanned and its first underscore part compared with the node id to
                // find this node's rows.
                String orgId = entry.getKey().split("_")[0];
                if (children.equals(orgId)) {
                    DynamicObject bill = entry.getValue();
                    // The parent key keeps the child's currency and pay direction, so each child
                    // row feeds exactly one parent row.
                    String parentKey = parent + "_" + bill.get("settlecurrency") + "_" + bill.get("paydirect");
                    DynamicObject groupBill = groupMap.get(parentKey);
                    if(groupBill == null) {
                        // A parent with no contracts of its own gets a new type 1 row, created
                        // once per key and reused through appendMap.
                        groupBill = appendMap.getOrDefault(parentKey, new DynamicObject(sumDt));
                        appendMap.put(parentKey, groupBill);

                        groupBill.set("org", parent);
                        // Year and month come from the cached period; if it is missing they stay
                        // unset.
                        DynamicObject period = periods.get(bill.getLong("analysisperiod"));
                        if (!ObjectUtils.isEmpty(period)) {
                            groupBill.set("year", period.get("year"));
                            groupBill.set("month", period.get("month"));
                        }
                        groupBill.set("analysisperiod", bill.getLong("analysisperiod"));
                        groupBill.set("settlecurrency", bill.get("settlecurrency"));
                        groupBill.set("paydirect", bill.get("paydirect"));
                        groupBill.set("type", "1");
                    }
                    updateMeasure(groupBill, bill, sumSelectors);
                }
            }

            // New parent rows are merged after each node, so they can be found when the parent
            // itself is processed further up.
            groupMap.putAll(appendMap);
        }
    }

    /**
     * 获取需要查询的字段列表
     *
     * @param fields 字段列表
     * @return 结果列表
     */
    @Override
    protected Set<String> getSelectors(Collection<String> fields) {
        // Adds fields read from source rows by this class: pay direction, contract form and the
        // four party ids used to look up csDatas, plus each party's type field and selfposition.
        Set<String> selectors = super.getSelectors(fields);
        selectors.add("conttype.paydirect");
        selectors.add("contform");
        selectors.add("selfposition");

        // 往来单位
        selectors.add("patype");  // 类别
        selectors.add("parta");  // 甲方

        selectors.add("pbtype");  // 类别
        selectors.add("partb");  // 乙方

        selectors.add("pctype");  // 类别
        selectors.add("partc");  // 丙方

        selectors.add("pdtype");  // 类别
        selectors.add("partd");  // 丁方
        return selectors;
    }

    /**
     * 获取单据层过滤条件
     *
     * @param extractParam           同步策略参数
     * @param middleTableEntityName  中间表的实际名称
     * @return                       过滤条件
     */
    @Override
    protected QFilter getQFilter(ConcExtractParam extractParam, String middleTableEntityName) {
        // Only bills modified on or after the strategy's begin date and matching
        // ConcConstant.contStatusFilter are extracted. The middle table name is not used, so both
        // tables read the same bills.
        QFilter filter = new QFilter("modifytime", ">=", extractParam.getBeginDate());
        // 合同状态
        filter.and(ConcConstant.contStatusFilter);
        return filter;
    }

    /**
     * 处理单据实体
     *
     * @return 实体名称
     */
    @Override
    protected String getExtractEntityName() {
        return "mscon_contract";
    }

    /**
     * 获取多组中间表名称
     *
     * @return 中间表的实际名称
     */
    @Override
    protected List<String> getMiddleTableEntityName() {
        // Both middle tables are filled from the same bills; personalizedAssignment,
        // afterProcessByMiddleTable and afterProcess branch on these two names.
        return Arrays.asList("psa_contractanaly", "psa_counterpartanaly");
    }
}
