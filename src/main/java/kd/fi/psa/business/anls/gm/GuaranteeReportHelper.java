/*
 * Builds the guarantee-contract dataset behind the guarantee analysis reports and supplies the
 * date helpers used to bucket contracts by term. Audited contracts that are still open on the
 * query date are loaded, the latest approved change application overrides their changeable fields,
 * and rows that are expired with no outstanding duty are dropped. Each guarantor row's amount then
 * gets a duty amount worked out from guarantee-use records whose source is a loan, letter of
 * credit, debt register, receipt bill or other bill. Amounts are split between financing and
 * non-financing shares, across guarantor rows, and optionally across guarantee methods. Finally
 * they are converted to the report currency while the originals are kept.
 */
package kd.fi.psa.business.anls.gm;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.helper.anls.CommonReportServiceHelper;
import kd.fi.psa.common.enums.GuaDebtBillTypeEnum;
import kd.fi.psa.common.enums.GuaranteeTermEnum;
import kd.fi.psa.common.enums.GuaranteeWayEntityEnum;
import kd.fi.psa.common.util.DateUtils;

/**
 * Holds no per-request state: every method is static and builds its datasets from the parameter
 * map and query date passed in, so calls do not share data.
 */
public class GuaranteeReportHelper {

    //担保参数
    public static final String TDA_SECURITY_PARAM = "tda_security_param";
    //包含集团内统一授信项下业务
    public static final String CONTAIN_CONSISTENT_GM = "containconsistentgm";

    private static final String GM_GUARANTEECONTRACT = "gm_guaranteecontract";

    private static final String GM_GUARANTEEAPPLY ="gm_guaranteeapply";

    public static final String GM_GUARANTEEUSE = "gm_guaranteeuse";

    //贷款单
    public static final String CFM_LOANBILL = "cfm_loanbill";

    //资金收款单
    public static final String FL_RECEIPTBILL = "fl_receiptbill";

    //日期格式精确到秒
    public static final String FORMAT_YMDHMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * The order must match the expression arrays passed to updateFields in handleGuaranteeway,
     * because each field is paired by position with the expression that rewrites it.
     */
    private static final String[] amountArray = {"ensureamount", "ensuamtamount", "mortgageamount", "pledgeamount"};


    /**
     * Taken once when the class loads; every Date to LocalDate conversion below, and so every day
     * comparison and term calculation, uses this zone.
     */
    private static final ZoneId DEFAULT_ZONE = ZoneId.systemDefault();

    /**
     * 查询出担保合同数据集
     *
     *
     * @param paramMap 页面上的过滤参数
     * @param orgIds   用户管辖范围组织id,为空时返回空数据集
     */
    public static DataSet getGuaranteeContractDataSet(Map<String, Object> paramMap, List<Long> orgIds) {
        // Defaults to the summary form, in which rows are split per guarantee method.
        return getGuaranteeContractDataSet(paramMap, orgIds, false);
    }

    /**
     * 查询出担保合同数据集
     *
     *
     * @param paramMap 页面上的过滤参数
     * @param orgIds   用户管辖范围组织id
     */
    public static DataSet getGuaranteeContractDataSet(Map<String, Object> paramMap, List<Long> orgIds, boolean isQueryDetail) {

        //所有的担保合同数据集
        DataSet ds = queryAllGuaranteeContracts(paramMap, orgIds);
        // The contract query still runs when the org list is empty, but only its row meta is used,
        // so callers get an empty dataset with the usual columns instead of an error.
        if (ObjectUtils.isEmpty(orgIds)) {
            RowMeta rowMeta = new RowMeta(ds.getRowMeta().getFieldNames(), ds.getRowMeta().getDataTypes());
            return Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
        } else {
            // Needed because queryAllGuaranteeContracts reloads contracts by id alone, which
            // brings back guarantor rows for orgs outside the user's scope.
            ds = ds.filter("org in orgIds", Collections.singletonMap("orgIds", orgIds));
        }

        // Detail queries keep the raw comma-joined guaranteeway; summary queries turn each row
        // into one row per method with prorated amounts.
        if (!isQueryDetail) {

            ds = handleGuaranteeway(ds);
        }

        if (!ObjectUtils.isEmpty(ds)) {
            // Removes every row whose guaranteeway contains the ENSUAMT value. After the split
            // this drops only that method's share; in detail mode it drops any contract whose
            // combined string includes it.
            ds = ds.filter("guaranteeway not like '%" + GuaranteeWayEntityEnum.ENSUAMT.getValue() + "%'");
        }
        return ds;
    }


    /**
     * 获取过滤条件 查询所有的担保合同
     *
     * @param paramMap
     * @param orgIdSet
     * @return
     */
    private static DataSet queryAllGuaranteeContracts(Map<String, Object> paramMap, List<Long> orgIdSet) {
        // Builds the filter from the guarantor org ids, the audited status, the open-on-query-date
        // rule and a begin date no later than the query day.
        QFilter qFilter = getFilter(paramMap, orgIdSet);
        // The select joins the guarantor and guaranteed entries, so the dataset holds one row per
        // guarantor and guaranteed pair of a contract. totalamount is the contract amount with
        // null or negative values clamped to 0, and amount is the guarantor's a_gamount share.
        String selectProps = "id, billno, guaranteeno, guarantee.name guaranteename, guarantee.finance guaranteefinance, guaranteeway, isexceedstock,"
                + "case when amount is null or amount<0 then 0.0 else amount end as totalamount,"
                + "entry_guaranteeorg.a_guaranteeorg org, entry_guaranteeorg.a_guaranteeorgtext guaranteeorgtext,entry_guaranteeorg.a_guaranteetype guaranteetype,"
                + "entry_guaranteedorg.b_guaranteedorg guaranteedorg, entry_guaranteedorg.b_guaranteedorgtext guaranteedorgtext, entry_guaranteedorg.b_reguaranteetype reguaranteetype,"
                + "entry_guaranteeorg.a_gamount amount,"
                + "countorguaway, creditortype, creditortext, currency, currency.name currencyname,guaranteeamount,begindate, enddate, bizdate, bizstatus, closetime";
        // The first pass exists only to find which contract ids survive the base filter and the
        // same-org rule.
        DataSet allDs = QueryServiceHelper.queryDataSet("guaranteedTypeQing", GM_GUARANTEECONTRACT, selectProps, qFilter.toArray(), null);

        //根据参数决定是否保留担保方与被担保方相同的数据
        allDs = containConsistentGM(allDs);

        //按过滤后的合同id重新查询
        Set<Long> ids = DecisionCommonHelper.getFieldValues(allDs, "id", Long.class);
        // Reloading by id alone restores every entry row of a kept contract, including rows the
        // same-org rule removed and guarantor orgs outside orgIdSet. Only the org filter in the
        // caller narrows them again.
        allDs = QueryServiceHelper.queryDataSet("guaranteedTypeQing2", GM_GUARANTEECONTRACT, selectProps, new QFilter("id", "in", ids).toArray(), null);

        //变更历史
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // Runs in detail mode so that method splitting waits until all amounts have been computed;
        // the public caller does the split last.
        allDs = changeHistoryDs(allDs, queryDate, true);

        //标记是否已到期
        String dateStr = "to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')";
        // isexpire is '1' only when enddate falls strictly before the query day, so a contract
        // ending on the query date still counts as live.
        allDs = allDs.addField("case when enddate<" + dateStr + " then '1' else '0' end", "isexpire");
        // Expired contracts survive only while a guarantee-use record still leaves a positive duty
        // amount on them.
        allDs = updateDutyAmount(paramMap, queryDate, allDs).where("isexpire='0' or dutyamount>0");


        //按承担比例重新计算一下
        allDs = allDs.updateField("amount", "amount*dutyamount_sum_rate");

        //添加担保总赋予比例,担保金额比例
        allDs = addTotalAmountRate(allDs);


        //担保多个组织时，金额分摊到公司
        allDs = dutyAmountSplit(allDs);

        //只保留担保方为内部组织的数据
        allDs = allDs.filter("guaranteetype='bos_org' or guaranteetype='tmc_org'");

        // This runs while dutyamount is still in the report currency and before amount is
        // converted, so originaldutyamount holds the contract-currency value. The addFields call
        // that follows copies amount and guaranteeamount into the original* columns before they
        // are converted too.
        allDs = reverseTranDataSetRate(allDs, paramMap);

        //增加是否内部及担保额度、担保金额原币字段
        allDs = allDs.addFields(new String[]{"case when reguaranteetype='bos_org' or reguaranteetype='tmc_org' then 'inner' else 'noinner' end", "amount", "guaranteeamount"},
                new String[]{"isinner", "originalamount", "originalguaranteeamount"});


        Long baseCurrency = (Long) paramMap.get("currency");
        Set<String> transFields = new HashSet<>(4);
        transFields.add("amount");
        transFields.add("guaranteeamount");
        // Converts only amount and guaranteeamount. dutyamount is already in the report currency
        // because its sources were converted in updateDutyAmount and its helpers.
        allDs = AmountTransHelper.tranDataSetRate(allDs, CommonReportServiceHelper.getParamId("bos_org", paramMap), baseCurrency, "currency", transFields, queryDate);

        return allDs;

    }

    /**
     * 参数未开启时，过滤掉担保方与被担保方相同的数据
     *
     * @param allDs
     * @return
     */
    private static DataSet containConsistentGM(DataSet allDs) {
        // Reads the security application parameter. When it is off, rows whose guarantor text
        // equals the guaranteed-org text are dropped, but only to decide which contract ids
        // survive.
        boolean containConsistentGM = BasicParamHelper.getAppBooleamParameter(TDA_SECURITY_PARAM, CONTAIN_CONSISTENT_GM);
        if (!containConsistentGM) {
            allDs = allDs.filter("guaranteeorgtext != guaranteedorgtext");
        }
        return allDs;
    }


    /**
     * 添加担保总赋予比例,担保金额比例
     *
     * @param allDs
     * @return
     */
    private static DataSet addTotalAmountRate(DataSet allDs) {

        //添加每个合同的担保总赋予比例
        DataSet amountSumDs = allDs.groupBy(new String[]{"id"}).sum("amount", "amount_sum").finish();
        // Turns each row's amount into its share of the contract's summed amount, then puts the
        // contract total on that share. For example, with totalamount 1000 and scaled rows of 375
        // and 125, the sum is 500 and the rates are 0.75 and 0.25, giving amounts 750 and 250. A
        // zero sum gives rate 0 and amount 0.
        allDs = allDs.leftJoin(amountSumDs).on("id", "id")
                .select(allDs.getRowMeta().getFieldNames(), new String[]{"case when amount_sum=0 then 0.0 else amount/amount_sum end as total_amount_rate"}).finish();


        //按比例分配担保金额
        allDs = allDs.updateField("amount", "totalamount*total_amount_rate");

        return allDs;
    }

    /**
     * 分摊承担方金额到受担保方
     *
     * @param allDs
     * @return
     */
    private static DataSet dutyAmountSplit(DataSet allDs) {

        // The grouping matches the key that updateDutyAmount used to attach dutyamount. Every
        // guarantor row of the same contract, guaranteed org and isfinance carries the same full
        // duty amount.
        DataSet amountSumDs = allDs.groupBy(new String[]{"id", "guaranteedorg", "isfinance"}).sum("amount", "amount_sum").finish();
        // org_split_rate is a row's share of that group's amount. Scaling dutyamount by it keeps
        // the duty from being counted once per guarantor. For example, guarantor amounts 600 and
        // 400 with a duty of 200 on each row become 120 and 80.
        allDs = allDs.leftJoin(amountSumDs).on("id", "id").on("guaranteedorg", "guaranteedorg").on("isfinance", "isfinance")
                .select(allDs.getRowMeta().getFieldNames(), new String[]{"case when amount_sum=0 then 0.0 else amount/amount_sum end as org_split_rate"}).finish();


        //按比例分摊承担金额
        allDs = allDs.updateField("dutyamount", "dutyamount*org_split_rate");

        return allDs;
    }


    /**
     * 增加承担金额原币字段
     *
     * @param ds
     * @param paramMap
     * @return
     */
    private static DataSet reverseTranDataSetRate(DataSet ds, Map<String, Object> paramMap) {

        // Copies the report-currency duty amount so it can be converted back into each row's
        // contract currency.
        ds = ds.addField("dutyamount", "originaldutyamount");
        Long baseCurrency = (Long) paramMap.get("currency");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        Set<String> transFields = Collections.singleton("originaldutyamount");
        // The helper converts from baseCurrency into the currency in the currency column, and the
        // rate column it leaves behind is removed so the row layout stays as it was.
        ds = AmountTransHelper.reverseTranDataSetRate(ds, orgId, baseCurrency, "currency", transFields, queryDate).removeFields(new String[]{"rate"});
        return ds;
    }

    /**
     * 获取过滤条件
     *
     * @param paramMap
     * @param orgIdSet
     * @return
     */
    private static QFilter getFilter(Map<String, Object> paramMap, List<Long> orgIdSet) {

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        QFilter filter = getCommFilter(orgIdSet, queryDate);

        // Comparing with the start of the next day includes contracts that begin at any time on
        // the query date itself.
        filter.and("begindate", "<", queryNextDay(queryDate));
        return filter;

    }

    /**
     * 获取普通的过滤数据  担保单位有该组织，业务状态不为关闭或者关闭日期为查询日期后
     *
     * @param orgIdSet
     * @return
     */
    private static QFilter getCommFilter(List<Long> orgIdSet, Date queryDate) {

        //担保有效时间
        QFilter filter1 = new QFilter("bizstatus", "=", "closed");
        // A closed contract still counts when it closed on or after the query date; contracts that
        // are not closed always count.
        filter1 = filter1.and("closetime", ">=", queryDate);
        QFilter filter2 = new QFilter("bizstatus", "!=", "closed");
        QFilter filter = filter1.or(filter2);

        QFilter baseFilter = getBaseFilter(orgIdSet);
        baseFilter = baseFilter.and(filter);
        return baseFilter;
    }

    /**
     * 获取基础的过滤器 担保单位是该组织
     *
     * @param orgIdSet
     * @return
     */
    private static QFilter getBaseFilter(List<Long> orgIdSet) {
        // Matches contracts with any guarantor entry among the given orgs, so a contract
        // guaranteed jointly with an outside org is still found.
        QFilter filter = new QFilter("entry_guaranteeorg.a_guaranteeorg", "in", orgIdSet);
        //只取已审核的担保合同
        filter.and("billstatus", "=", "C");
        return filter;
    }


    /**
     * 查询变更的担保合同dataset
     *
     * @param contractDs
     * @param queryDate
     * @return
     */
    private static DataSet changeHistoryDs(DataSet contractDs, Date queryDate, boolean isQueryDetail) {

        // Only audited change applications of the change type, audited before the end of the query
        // day, can override contract fields.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("applytype", "=", "change");
        filter.and("guacontract.id", "in", getGuacontractIds(contractDs));
        filter.and("auditdate", "<", queryNextDay(queryDate));

        String applyProps = "id applyid,auditdate,"
                + "guacontract.id as guacontractid, "
                + "guarantee.name guaranteename,"
                + "guaranteeway, "
                + "isexceedstock, "
                + "countorguaway, "
                + "amount totalamount, "
                + "begindate, enddate";


        // The sort order is what buildFilter depends on: within each contract the newest audit
        // date comes first.
        DataSet applyDs = QueryServiceHelper.queryDataSet("guaranteeApplyQuery", GM_GUARANTEEAPPLY, applyProps,
                filter.toArray(), "guacontract.id, auditdate DESC");
        //没有变更的和变更过的合同分开处理
        Set<Long> changeContractIds = DecisionCommonHelper.getFieldValues(applyDs.copy(), "guacontractid", Long.class);
        //在没有变更的情况下，处理担保方式，并标记为未变更
        if (ObjectUtils.isEmpty(changeContractIds)) {
            if (!isQueryDetail) {
                contractDs = handleGuaranteeway(contractDs);
            }
            // When no contract has a change, every row is marked as unchanged and no join is
            // needed.
            return contractDs.addField("'0'", "ischange");
        }
        //对于变更过的，只取最新的变更申请单。
        applyDs = applyDs.filter(buildFilter());
        //最新变更申请单对应的合同id及申请单id
        changeContractIds = DecisionCommonHelper.getFieldValues(applyDs.copy(), "guacontractid", Long.class);
        Set<Long> applyIds = DecisionCommonHelper.getFieldValues(applyDs.copy(), "applyid", Long.class);

        // These are the columns taken from the change application; every other contract column
        // stays as stored on the contract.
        Set<String> changeFields = new HashSet<>(Arrays.asList(
                "guaranteeway",
                "isexceedstock",
                "countorguaway",
                "totalamount",
                "begindate", "enddate")
        );

        // fieldNames collects the contract-side columns to keep in the join, so no field is
        // selected twice.
        String[] allFieldNames = contractDs.getRowMeta().getFieldNames();
        List<String> fieldNames = new ArrayList<>(32);
        for (String field : allFieldNames) {
            if (!changeFields.contains(field)) {
                fieldNames.add(field);
            }
        }


        //没有变更担保合同数据
        DataSet nochangeDs = contractDs.filter("id not in changeContractIds", Collections.singletonMap("changeContractIds", changeContractIds)).addField("'0'", "ischange");

        // A copy is passed because handleGuaranteeway reads and closes the dataset it is given.
        if (!isQueryDetail) {
            nochangeDs = handleGuaranteeway(nochangeDs.copy());
        }


        //变更过的合同，变更字段取最新变更申请单的数据，其余字段取合同数据
        changeFields.add("applyid");
        // Each latest application row is joined back to its contract, giving the changed fields
        // from the application and the rest from the contract, flagged '1'. The later union
        // selects the columns in the unchanged rows' order, which also drops applyid.
        DataSet changeDs = applyDs.leftJoin(contractDs).on("guacontractid", "id")
                .select(changeFields.toArray(new String[0]), fieldNames.toArray(new String[0])).finish().addField("'1'", "ischange");

        if (!isQueryDetail) {
            // Method amounts for changed contracts are read from the change application entity and
            // joined on applyid, so they match the changed guaranteeway.
            changeDs = handleGuaranteeway(changeDs.copy(), GM_GUARANTEEAPPLY, applyIds, "applyid");
        }

        //变更数据按未变更数据的列顺序合并
        return nochangeDs.union(changeDs.select(nochangeDs.getRowMeta().getFieldNames()));
    }


    /**
     * 每个合同只保留最新的一张变更申请单
     */
    private static FilterFunction buildFilter() {
        // The set is held inside the returned filter, so the filter has state: it keeps only the
        // first row seen for each contract and must be used on a single pass over rows sorted
        // newest first.
        Set<Long> contractIds = new HashSet<>(64);

        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                Long contractId = row.getLong("guacontractid");
                if (ObjectUtils.isEmpty(contractId)) {
                    return false;
                }
                // A later row for the same contract is an older application and is rejected; rows
                // with no contract id are rejected too.
                if (contractIds.contains(contractId)) {
                    return false;
                }
                contractIds.add(contractId);
                return true;
            }
        };

    }


    /**
     * 根据担保方式处理担保合同数据
     *
     * @param contractDs
     * @return
     */
    private static DataSet handleGuaranteeway(DataSet contractDs) {
        // For contract rows the contract id is both the lookup key and the join key.
        Set<Long> contractIds = getGuacontractIds(contractDs);
        contractDs = handleGuaranteeway(contractDs, GM_GUARANTEECONTRACT, contractIds, "id");
        return contractDs;
    }

    /**
     * 根据担保方式处理数据
     *
     * @param contractDs
     * @return
     */
    private static DataSet handleGuaranteeway(DataSet contractDs, String entityName, Set<Long> contractIds, String pkName) {

        // An empty entity name falls back to the contract entity, so callers may pass null.
        if (ObjectUtils.isEmpty(entityName)) {
            entityName = GM_GUARANTEECONTRACT;
        }
        //求出每个合同抵押，质押，保证，信用实际金额

        QFilter filter = new QFilter("id", "in", contractIds);

        QFilter[] qFilters = filter.toArray();
        String algoKey = "handleGuaranteeway";
        String eProps = "id, ensureentity.e_amount ensureamount";

        //保证担保
        DataSet ensureDs = QueryServiceHelper.queryDataSet(algoKey, entityName, eProps, qFilters, null);
        ensureDs = ensureDs.groupBy(new String[]{"id"}).sum("ensureamount").finish();

        String aProps = "id, ensureamtentity.a_amount ensuamtamount";
        //信用担保
        DataSet ensureamtDs = QueryServiceHelper.queryDataSet(algoKey, entityName, aProps, qFilters, null);
        ensureamtDs = ensureamtDs.groupBy(new String[]{"id"}).sum("ensuamtamount").finish();
        String mProps = "id, morentity.m_amount mortgageamount";
        //抵押担保
        DataSet morDs = QueryServiceHelper.queryDataSet(algoKey, entityName, mProps, qFilters, null);
        morDs = morDs.groupBy(new String[]{"id"}).sum("mortgageamount").finish();
        String pProps = "id, pletgageentity.p_amount pledgeamount";
        //质押担保
        DataSet pletgageDs = QueryServiceHelper.queryDataSet(algoKey, entityName, pProps, qFilters, null);
        pletgageDs = pletgageDs.groupBy(new String[]{"id"}).sum("pledgeamount").finish();

        // pkName chooses the join column, id for contracts or applyid for change applications, so
        // the same code serves both sources.
        contractDs = contractDs.leftJoin(ensureDs).on(pkName, "id")
                .select(contractDs.getRowMeta().getFieldNames(), new String[]{"ensureamount"}).finish();
        contractDs = contractDs.leftJoin(ensureamtDs).on(pkName, "id")
                .select(contractDs.getRowMeta().getFieldNames(), new String[]{"ensuamtamount"}).finish();
        contractDs = contractDs.leftJoin(morDs).on(pkName, "id")
                .select(contractDs.getRowMeta().getFieldNames(), new String[]{"mortgageamount"}).finish();
        contractDs = contractDs.leftJoin(pletgageDs).on(pkName, "id")
                .select(contractDs.getRowMeta().getFieldNames(), new String[]{"pledgeamount"}).finish();


        //若为空，则处理一下
        contractDs = contractDs.updateFields(amountArray, new String[]{"case when ensureamount is null or ensureamount<0 then 0.0 else ensureamount end",
                "case when ensuamtamount is null or ensuamtamount<0 then 0.0 else ensuamtamount end",
                "case when mortgageamount is null or mortgageamount<0 then 0.0 else mortgageamount end",
                "case when pledgeamount is null or pledgeamount<0 then 0.0 else pledgeamount end"});


        //各担保方式金额换算为占总金额的比例
        contractDs = contractDs.updateFields(amountArray, new String[]{"case when ensureamount=0 then 0.0 when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 else ensureamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end",
                "case when ensuamtamount=0 then 0.0 when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 else ensuamtamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end",
                "case when mortgageamount=0 then 0.0 when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 else mortgageamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end",
                "case when pledgeamount=0 then 0.0 when ensureamount+ensuamtamount+mortgageamount+pledgeamount=0 then 0.0 else pledgeamount/(ensureamount+ensuamtamount+mortgageamount+pledgeamount) end"});


        // Each row becomes one output row per listed method. Rows with an empty guaranteeway, or
        // one made only of blank tokens, produce no output and are dropped.
        RowMeta rowMeta = contractDs.getRowMeta();
        String[] fieldNames = rowMeta.getFieldNames();
        List<Object[]> rowDataList = new ArrayList<>(1024);
        Iterator<Row> iterator = contractDs.iterator();
        try {
            while (iterator.hasNext()) {
                Row row = iterator.next();
                String guaranteeWay = row.getString("guaranteeway");
                // Skipping here is what removes contracts without a guarantee method from summary
                // results.
                if (ObjectUtils.isEmpty(guaranteeWay)) {
                    continue;
                }

                List<String> guaranteeWays = splitGuaranteeway(guaranteeWay);
                if (guaranteeWays.isEmpty()) {
                    continue;
                }

                for (String guaranteeWayName : guaranteeWays) {
                    List<Object> rowData = new ArrayList<>(fieldNames.length);
                    for (String fieldName : fieldNames) {
                        if ("guaranteeway".equals(fieldName)) {
                            rowData.add(guaranteeWayName);
                        } else if ("amount".equals(fieldName) || "dutyamount".equals(fieldName) || "originalamount".equals(fieldName)
                                || "originaldutyamount".equals(fieldName)) {
                            //担保金额 (承担方金额按比例调减)
                            BigDecimal amount = row.getBigDecimal(fieldName);
                            if (amount == null) {
                                amount = BigDecimal.ZERO;
                            }
                            BigDecimal ratio;
                            // A single method takes the whole amount even when its own entry
                            // amount is zero, so a contract whose method entries are empty does
                            // not drop to zero.
                            if (guaranteeWays.size() == 1) {
                                ratio = BigDecimal.ONE;
                            } else {
                                // The token names the ratio column, so a token such as ensure
                                // reads ensureamount. For example, with method amounts ensure 600
                                // and pledge 400, an amount of 1000 yields rows of 600 and 400.
                                ratio = row.getBigDecimal(guaranteeWayName + "amount");
                            }

                            rowData.add(amount.multiply(ratio));
                        } else {
                            rowData.add(row.get(fieldName));
                        }
                    }

                    rowDataList.add(rowData.toArray(new Object[0]));
                }
            }
        } finally {
            // The input dataset is always closed here, even on failure, which is why callers hand
            // in copies when they still need the original.
            if (contractDs != null) {
                contractDs.close();
            }
        }
        // The rebuilt dataset keeps the input's field names and types, so downstream selects and
        // unions still line up.
        return DecisionAnlsHelper.createRow(algoKey, fieldNames, rowMeta.getDataTypes(), rowDataList);
    }

    /**
     * 更新承担方的金额
     *
     * @param paramMap
     * @param queryDate
     * @param contractDs
     * @return
     */
    private static DataSet updateDutyAmount(Map<String, Object> paramMap, Date queryDate, DataSet contractDs) {

        // Only audited guarantee-use records of the listed source types, with a debt start date no
        // later than the query day, add to duty amounts.
        QFilter filter = new QFilter("billstatus", "=", "C");
        filter.and("gsrcbilltype", "in", getGuaDebtBillTypeEnumValues());
        // Comparing with the next day includes debts that start on the query date.
        filter.and("gdebtstartdate", "<", queryNextDay(queryDate));
        filter.and("gcontract.id", "in", getGuacontractIds(contractDs));
        String gUseProps = "gcontract.id as gcontractid," +
                "gsrcbilltype,gsrcbillid, " +
                "gdebtcurrency,gdebtorg," +
                "case when gratio is null or gratio<0 then 0.0 else gratio end as gratio," +
                "case when gdebtamount is null then 0.0 else gdebtamount end as gdebtamount," +
                "case when gdebtbalance is null then 0.0 else gdebtbalance end as gdebtbalance";

        //按源单类型判断是否融资性
        //增加字段
        gUseProps += ",case when " + getFinanceFilter() + " then 'finance' else 'nofinance' end as isfinance";

        //获取担保使用数据
        DataSet guaranteeUseDs = QueryServiceHelper.queryDataSet("queryguaranteeUseDs", GM_GUARANTEEUSE, gUseProps, filter.toArray(), null);

        //原始金额转化为本位币
        Long baseCurrency = (Long) paramMap.get("currency");
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);

        Set<String> transFields = new HashSet<>(4);
        transFields.add("gdebtamount");
        transFields.add("gdebtbalance");
        // After this step gdebtamount and gdebtbalance are in the report currency, so the
        // gdebtamount fallbacks below are already converted.
        guaranteeUseDs = AmountTransHelper.tranDataSetRate(guaranteeUseDs, orgId, baseCurrency, "gdebtcurrency", transFields, queryDate);

        //根据不同的业务类型，查出 gsrcbillid 对应的最新的贷款或者信用证金额

        DataSet[] dataSets = guaranteeUseDs.splitByFilter(new String[]{
                getLoanFilter(),
                "gsrcbilltype='lc_lettercredit'",
                "gsrcbilltype='gm_debt_register'",
                "gsrcbilltype='fl_receiptbill'"
        }, true);
        // With the flag set to true, splitByFilter returns one extra dataset after the four
        // filtered ones, holding the rows that matched none of them, here read as dataSets[4].
        DataSet loanDs = dataSets[0];
        DataSet letterDs = dataSets[1];
        DataSet debtRegisterDs = dataSets[2];
        DataSet receiptBillDs = dataSets[3];
        DataSet otherDs = dataSets[4];
        // For source types without their own handler, the duty is simply the summed remaining
        // balance, with no ratio applied.
        otherDs = otherDs.groupBy(new String[]{"gcontractid", "gdebtorg", "isfinance"}).sum("gdebtbalance", "dutyamount").finish();

        // Each handler adds a dutyamount column; debt registers also replace isfinance with the
        // register's own flag.
        loanDs = handleLoanDataSet(loanDs, paramMap, queryDate);
        letterDs = handleLetterDataSet(letterDs, paramMap, queryDate);
        debtRegisterDs = handleRegisterDataSet(debtRegisterDs, paramMap, queryDate);
        receiptBillDs = handleReceiptBillDsDataSet(receiptBillDs, paramMap, queryDate);

        String props = "gcontractid,gdebtorg,isfinance,dutyamount";
        // All sources are reduced to the same four columns and summed per contract, debtor org and
        // isfinance, so one pair has at most two rows, finance and non-finance.
        DataSet unionDs = loanDs.select(props).union(new DataSet[]{
                letterDs.select(props),
                debtRegisterDs.select(props),
                receiptBillDs.select(props),
                otherDs
        }).groupBy(new String[]{"gcontractid", "gdebtorg", "isfinance"}).sum("dutyamount").finish();

        //添加赋予比例
        unionDs = addDutyAmountRate(unionDs);


        // The left join keeps contracts with no usage; their duty fields are null and are repaired
        // below. Pairs with both finance and non-finance usage produce two contract rows.
        contractDs = contractDs.leftJoin(unionDs).on("id", "gcontractid").on("guaranteedorg", "gdebtorg").select(
                contractDs.getRowMeta().getFieldNames(),
                new String[]{"isfinance", "dutyamount", "dutyamount_sum_rate"}).finish();


        //然后处理多个承担比例的金额
        DataSet tempDs = contractDs.groupBy(new String[]{"id", "guaranteedorg"}).sum("dutyamount_sum_rate").finish();
        //没有比例
        tempDs = tempDs.filter("dutyamount_sum_rate is null or dutyamount_sum_rate = 0").addField("'1'", "nodutyamount");
        // nodutyamount is '1' when a contract and guaranteed-org pair has no usage or a zero rate
        // total, such as when every duty amount is zero.
        contractDs = contractDs.leftJoin(tempDs).on("id", "id").on("guaranteedorg", "guaranteedorg").select(
                contractDs.getRowMeta().getFieldNames(),
                new String[]{"nodutyamount"}).finish();

        //处理dutyamount_sum_rate为null的情况, 按100%处理
        contractDs = contractDs.updateFields(new String[]{"dutyamount_sum_rate", "dutyamount", "isfinance"},
                new String[]{"case when dutyamount_sum_rate is null or nodutyamount = '1' then 1.0 else dutyamount_sum_rate end",
                        "case when dutyamount is null or dutyamount<0 then 0.0 else dutyamount end",
                        "case when isfinance is null or nodutyamount = '1' then case when guaranteefinance then 'finance' else 'nofinance' end else isfinance end"});

        return contractDs;
    }

    /**
     * 添加赋予比例
     *
     * @param ds
     * @return
     */
    private static DataSet addDutyAmountRate(DataSet ds) {

        // dutyamount_sum_rate is each isfinance row's share of the pair total. For example,
        // finance 300 and non-finance 100 give 0.75 and 0.25, while a null or zero duty gets 0.
        DataSet rateDs = ds.groupBy(new String[]{"gcontractid", "gdebtorg"})
                .sum("dutyamount", "dutyamount_sum").finish();

        //添加赋予比例
        return ds.leftJoin(rateDs).on("gcontractid", "gcontractid")
                .on("gdebtorg", "gdebtorg")
                .select(ds.getRowMeta().getFieldNames(),
                        new String[]{"case when dutyamount is null or dutyamount=0 then 0.0 else dutyamount/dutyamount_sum end as dutyamount_sum_rate"}).finish();

    }

    /**
     * 单据来源为贷款单或者债券发行单  获取对应的dataset
     *
     * @param loanDs
     * @return
     */
    private static DataSet handleLoanDataSet(DataSet loanDs, Map<String, Object> paramMap, Date queryDate) {

        // The source loan ids come from a copy, so loanDs stays readable for the join at the end.
        Set<Long> billIdSet = getBillIds(loanDs);
        QFilter loanFilter = new QFilter("id", "in", billIdSet);
        loanFilter.and("billstatus", "=", "C");
        DataSet loanBillDs = QueryServiceHelper.queryDataSet("handleLoanDataset", CFM_LOANBILL, "id,currency," +
                        "case when drawamount is null or drawamount<0 then 0.0 else drawamount end as drawamount",
                loanFilter.toArray(), null);


        //统计查询日期前已还款的金额，应扣除

        QFilter repayFilter = new QFilter("loans.e_loanbill", "in", billIdSet);
        // Repayments dated after the query day are excluded, so the outstanding amount is as of
        // that date.
        repayFilter.and("bizdate", "<", queryNextDay(queryDate));
        repayFilter.and("billstatus", "=", "C");

        DataSet repayBillDs = QueryServiceHelper.queryDataSet("handleLoanDataset", "cfm_repaymentbill",
                "loans.e_loanbill loanbillid,case when loans.e_repayamount is null or loans.e_repayamount<0 then 0.0 else loans.e_repayamount end as ramount",
                repayFilter.toArray(), null);

        repayBillDs = repayBillDs.groupBy(new String[]{"loanbillid"}).sum("ramount").finish();


        // A loan with no repayment rows keeps its full drawn amount. For example, drawn 1,000,000
        // and repaid 400,000 leave 600,000.
        DataSet ds = loanBillDs.leftJoin(repayBillDs).on("id", "loanbillid").select(
                new String[]{"id", "currency", "drawamount", "ramount"}).finish();
        //处理 如果还款金额为空，贷款金额为drawamount，否则应扣除
        ds = ds.select("id loanid,currency,case when ramount is null then drawamount else drawamount-ramount end as loanamount");

        Long baseCurrency = (Long) paramMap.get("currency");
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        Set<String> transFields = Collections.singleton("loanamount");
        ds = AmountTransHelper.tranDataSetRate(ds, orgId, baseCurrency, "currency", transFields, queryDate);


        loanDs = loanDs.leftJoin(ds).on("gsrcbillid", "loanid").select(loanDs.getRowMeta().getFieldNames(), new String[]{"loanamount"}).finish();
        // The outstanding loan is multiplied by the use record's gratio, read as a percentage. In
        // the example above, gratio 50 gives 600,000 × 50 × 0.01 = 300,000. With no matching
        // audited loan, the converted gdebtamount is used.
        loanDs = loanDs.addField("case when loanamount is null then gdebtamount else (loanamount * gratio * 0.01) end", "dutyamount");

        return loanDs;
    }


    /**
     * 单据来源为资金收款单  获取对应的dataset
     *
     * @param loanDs
     * @return
     */
    private static DataSet handleReceiptBillDsDataSet(DataSet loanDs, Map<String, Object> paramMap, Date queryDate) {

        // The steps mirror handleLoanDataSet, but the source bills come from the receipt-bill
        // entity.
        Set<Long> billIdSet = getBillIds(loanDs);
        QFilter loanFilter = new QFilter("id", "in", billIdSet);
        loanFilter.and("billstatus", "=", "C");
        DataSet loanBillDs = QueryServiceHelper.queryDataSet("handleReceiptBillDsDataSet", FL_RECEIPTBILL, "id,currency," +
                        "case when drawamount is null or drawamount<0 then 0.0 else drawamount end as drawamount",
                loanFilter.toArray(), null);


        //统计查询日期前已还款的金额，应扣除

        QFilter repayFilter = new QFilter("loans.e_loanbill", "in", billIdSet);
        repayFilter.and("bizdate", "<", queryNextDay(queryDate));
        repayFilter.and("billstatus", "=", "C");

        // Deductions are read from the rent-payment entity, linked through its loans entries to
        // the receipt bill ids and summed per bill.
        DataSet repayBillDs = QueryServiceHelper.queryDataSet("handleReceiptBillDsDataSet", "fl_rentpaybill",
                "loans.e_loanbill loanbillid,case when loans.e_repayamount is null or loans.e_repayamount<0 then 0.0 else loans.e_repayamount end as ramount",
                repayFilter.toArray(), null);

        repayBillDs = repayBillDs.groupBy(new String[]{"loanbillid"}).sum("ramount").finish();


        DataSet ds = loanBillDs.leftJoin(repayBillDs).on("id", "loanbillid").select(
                new String[]{"id", "currency", "drawamount", "ramount"}).finish();
        //处理 如果还款金额为空，贷款金额为drawamount，否则应扣除
        ds = ds.select("id loanid,currency,case when ramount is null then drawamount else drawamount-ramount end as loanamount");

        Long baseCurrency = (Long) paramMap.get("currency");
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        Set<String> transFields = Collections.singleton("loanamount");
        ds = AmountTransHelper.tranDataSetRate(ds, orgId, baseCurrency, "currency", transFields, queryDate);


        loanDs = loanDs.leftJoin(ds).on("gsrcbillid", "loanid").select(loanDs.getRowMeta().getFieldNames(), new String[]{"loanamount"}).finish();
        loanDs = loanDs.addField("case when loanamount is null then gdebtamount else (loanamount * gratio * 0.01) end", "dutyamount");

        return loanDs;
    }

    /**
     * 单据来源为信用证  获取对应的dataset
     *
     * @param letterDs
     * @return
     */
    private static DataSet handleLetterDataSet(DataSet letterDs, Map<String, Object> paramMap, Date queryDate) {

        // Letter ids come from a copy of the use rows, so letterDs can still be joined afterwards.
        Set<Long> billIdSet = getBillIds(letterDs);
        QFilter loanFilter = new QFilter("id", "in", billIdSet);
        loanFilter.and("billstatus", "=", "C");
        //查询信用证的币别及信用证金额
        DataSet letterBillDs = QueryServiceHelper.queryDataSet("handleLetterDataSet", "lc_lettercredit", "id,currency," +
                "case when amount is null or amount<0 then 0.0 else amount end as amount", loanFilter.toArray(), null);
        //币别及信用证金额进行取汇率
        Long baseCurrency = (Long) paramMap.get("currency");
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);

        // The letter amount is converted before the arrival amounts are subtracted, since arrivals
        // may use a different currency and are converted on their own below.
        letterBillDs = AmountTransHelper.tranDataSetRate(letterBillDs, orgId, baseCurrency, "currency", Collections.singleton("amount"), queryDate);
        //统计查询日期前的到单金额，到单金额应扣除

        QFilter arriveFilter = new QFilter("lettercredit", "in", billIdSet);
        arriveFilter.and("arrivaldate", "<", queryNextDay(queryDate));
        arriveFilter.and("billstatus", "=", "C");
        //到单状态为已付款
        arriveFilter.and("arrivalstatus", "=", "arrival_pay");

        // Only arrivals with arrival_pay status, audited and dated no later than the query day,
        // reduce the open letter amount.
        DataSet arriveBillDs = QueryServiceHelper.queryDataSet("handleLoanDataset", "lc_arrival",
                "lettercredit,arrivalcurrency,case when arrivalamount is null or arrivalamount<0 then 0.0 else arrivalamount end as arrivalamount"
                , arriveFilter.toArray(), null);

        arriveBillDs = AmountTransHelper.tranDataSetRate(arriveBillDs, orgId, baseCurrency, "arrivalcurrency",
                Collections.singleton("arrivalamount"), queryDate
        );

        // Arrivals are summed per letter, so a letter with several paid arrivals is reduced by
        // their total.
        arriveBillDs = arriveBillDs.groupBy(new String[]{"lettercredit"}).sum("arrivalamount").finish();

        DataSet ds = letterBillDs.leftJoin(arriveBillDs).on("id", "lettercredit").select(new String[]{"id", "amount", "arrivalamount"}).finish();
        //处理 如果到单金额为空，信用证金额为amount，否则应扣除
        ds = ds.select("id letterid,case when arrivalamount is null then amount else amount-arrivalamount end as letteramount");

        // When no audited letter matches, letteramount is null and the fallback below applies.
        letterDs = letterDs.leftJoin(ds).on("gsrcbillid", "letterid").select(letterDs.getRowMeta().getFieldNames(), new String[]{"letteramount"}).finish();

        // Same rule as loans: the open letter amount times gratio percent, or gdebtamount when no
        // letter was found. For example, 200,000 open at gratio 100 gives 200,000.
        letterDs = letterDs.addField("case when letteramount is null then gdebtamount else (letteramount * gratio * 0.01) end", "dutyamount");
        return letterDs;

    }


    /**
     * 单据来源为债务登记  获取对应的dataset
     *
     * @param debtRegisterDs
     * @return
     */
    private static DataSet handleRegisterDataSet(DataSet debtRegisterDs, Map<String, Object> paramMap, Date queryDate) {

        // The register's own isfinance flag is read so it can replace the flag derived from the
        // use record's source type.
        Set<Long> billIdSet = getBillIds(debtRegisterDs);
        QFilter registerFilter = new QFilter("id", "in", billIdSet);
        registerFilter.and("billstatus", "=", "C");

        //isfinance为'1'的标记为"finance"，否则为"nofinance"
        String sic = "id,currency," +
                "case when isfinance='1' then 'finance' else 'nofinance' end as isfinance,"
                + "case when occupyamount is null or occupyamount<0 then 0.0 else occupyamount end as occupyamount";
        //查询债务登记的币别及占用金额
        DataSet registerBillDs = QueryServiceHelper.queryDataSet("handleRegisterDataSet", "gm_debt_register", sic,
                registerFilter.toArray(), null);


        //统计查询日期前的释放金额，应扣除
        QFilter arriveFilter = new QFilter("rootid", "in", billIdSet.stream().map(String::valueOf).collect(Collectors.toSet()));
        arriveFilter.and("registerdate", "<", queryNextDay(queryDate));
        arriveFilter.and("billstatus", "=", "C");

        //查询释放金额
        DataSet releaseBillDs = QueryServiceHelper.queryDataSet("handleRegisterDataSet", "gm_debt_register",
                "rootid,currency,case when releaseamount is null or releaseamount<0 then 0.0 else releaseamount end as releaseamount"
                , arriveFilter.toArray(), null);

        // Releases are matched through rootid, which the filter compares as strings. They are
        // summed per root, then rebuilt with a Long key so the join to the numeric register id
        // works.
        releaseBillDs = releaseBillDs.groupBy(new String[]{"rootid"}).sum("releaseamount").finish();
        releaseBillDs = handle(releaseBillDs);

        // Unlike loans and letters, no gratio is applied here: the duty is the occupied amount
        // minus releases, converted afterwards.
        DataSet ds = registerBillDs.leftJoin(releaseBillDs).on("id", "rootid").select(
                new String[]{"id", "isfinance", "currency", "occupyamount", "releaseamount"}).finish();
        //处理 如果释放金额为空，承担金额为占用金额，否则应扣除
        ds = ds.select("id registerid,isfinance,currency,case when releaseamount is null then occupyamount else occupyamount-releaseamount end as dutyamount");


        Long baseCurrency = (Long) paramMap.get("currency");
        Long orgId = CommonReportServiceHelper.getParamId("bos_org", paramMap);
        Set<String> transFields = Collections.singleton("dutyamount");
        ds = AmountTransHelper.tranDataSetRate(ds, orgId, baseCurrency, "currency", transFields, queryDate);
        // isfinance is dropped from the use-record side and taken from the register. Use rows with
        // no matching register therefore get null isfinance and dutyamount.
        debtRegisterDs = debtRegisterDs.leftJoin(ds)
                .on("gsrcbillid", "registerid")
                .select(DecisionCommonHelper.getDifferenceArraysOrdered(debtRegisterDs.getRowMeta().getFieldNames(), "isfinance"),
                        new String[]{"isfinance", "dutyamount"}).finish();
        return debtRegisterDs;

    }


    /**
     * 重建数据集，rootid转为Long类型
     */
    private static DataSet handle(DataSet ds) {
        // The rebuild assumes the layout made by the group-by above: exactly rootid followed by
        // the summed release amount, matching the two declared types.
        RowMeta rowMeta = ds.getRowMeta();
        Collection<Object[]> values = new ArrayList<>();
        try {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                values.add(row2Array(row, rowMeta));
            }

            // The source dataset is closed after it has been read, so callers must not use it
            // again.
            return DecisionAnlsHelper.createRow(GuaranteeReportHelper.class.getName(), rowMeta.getFieldNames(), new DataType[]{DataType.LongType,
                    DataType.BigDecimalType}, values);
        } finally {
            ds.close();
        }

    }

    /**
     * Only rootid is read as a Long; every other value is copied as it is.
     */
    private static Object[] row2Array(Row row, RowMeta rowMeta) {
        String[] fieldNames = rowMeta.getFieldNames();
        List<Object> list = new ArrayList<>(fieldNames.length);
        for (String fieldName : fieldNames) {
            if ("rootid".equals(fieldName)) {
                list.add(row.getLong(fieldName));
            } else {
                list.add(row.get(fieldName));
            }
        }
        return list.toArray(new Object[0]);
    }


    /**
     * Every guarantee-debt bill type is allowed, so records whose source is some other type are
     * never loaded.
     */
    private static Set<String> getGuaDebtBillTypeEnumValues() {
        Set<String> values = new HashSet<>(16);
        for (GuaDebtBillTypeEnum typeEnum : GuaDebtBillTypeEnum.values()) {
            values.add(typeEnum.getValue());
        }
        return values;
    }


    /**
     * 对源单类型是贷款的进行分组
     *
     * @return
     */
    private static String getLoanFilter() {
        // The fixed first entry keeps the IN list valid even when getLoanValues is empty. Each
        // value is quoted and followed by a comma, and the last comma is replaced by the closing
        // bracket.
        Set<String> loanOrLetterValues = GuaDebtBillTypeEnum.getLoanValues();
        StringBuilder sb = new StringBuilder("gsrcbilltype in ('cfm_loanbill_bond',");
        for (String value : loanOrLetterValues) {
            sb.append("'").append(value).append("',");
        }
        sb.deleteCharAt(sb.length() - 1).append(")");
        return sb.toString();
    }

    /**
     * 对源单类型是融资的进行分组
     *
     * @return
     */
    private static String getFinanceFilter() {
        // Gives the condition that labels a use record as finance or nofinance by its source bill
        // type.
        Set<String> values = GuaDebtBillTypeEnum.getFinanceValues();
        StringBuilder sb = new StringBuilder("gsrcbilltype in (");
        for (String value : values) {
            sb.append("'").append(value).append("',");
        }
        sb.deleteCharAt(sb.length() - 1).append(")");
        return sb.toString();
    }

    /**
     * Reads a copy so the caller's dataset can still be iterated or joined after the ids are
     * taken.
     */
    private static Set<Long> getBillIds(DataSet ds) {
        return DecisionCommonHelper.getFieldValues(ds.copy(), "gsrcbillid", Long.class);
    }


    /**
     * 将担保方式拆开
     *
     * @param guaranteeway
     * @return
     */
    private static List<String> splitGuaranteeway(String guaranteeway) {
        // Null or empty input gives an empty immutable list, which handleGuaranteeway treats as a
        // row to skip.
        if (ObjectUtils.isEmpty(guaranteeway)) {
            return Collections.emptyList();
        }
        // Tokens are trimmed and blank ones are dropped, so "a, ,b" gives two methods. Duplicates
        // are kept and would each yield a row.
        String[] array = guaranteeway.split(",");
        List<String> list = new ArrayList<>(4);
        for (int i = 0; i < array.length; i++) {
            if (!array[i].trim().isEmpty()) {
                list.add(array[i].trim());
            }

        }
        return list;
    }

    //获取担保合同的id
    private static Set<Long> getGuacontractIds(DataSet ds) {
        // The copy keeps the passed dataset usable for the later joins that need it.
        return DecisionCommonHelper.getFieldValues(ds.copy(), "id", Long.class);
    }


    /**
     * 融资性
     *
     * @return
     */
    public static String getFinanceType() {
        // Returns the localized label for the financing type, loaded from the fi-psa-business
        // resources.
        return ResManager.loadKDString("融资性", "GuaranteeReportHelper_0", "fi-psa-business", new Object[0]);
    }

    /**
     * 非融资性
     *
     * @return
     */
    public static String getNoFinanceType() {
        return ResManager.loadKDString("非融资性", "GuaranteeReportHelper_1", "fi-psa-business", new Object[0]);
    }

    /**
     * 获取下一天的日期
     *
     * @param queryDate
     * @return
     */
    public static Date queryNextDay(final Date queryDate) {
        // Used as an exclusive upper bound so that filters include the whole query date; the time
        // of day of queryDate is carried over.
        return GuaranteeReportHelper.getNextDay(queryDate, 1);

    }



    /**
     * 按期限类型增加期限及期限排序字段
     *
     * @param termType
     * @param allDs
     * @param isChangeToChinese
     * @return
     */
    public static DataSet addTermByType(DataSet allDs, final String termType, final Date queryDate, final Boolean isChangeToChinese) {

        // For a residual term the start is moved to the query date, so the term measures what is
        // left rather than the full contract length.
        if ("residual".equals(termType)) {
            //剩余期限，将开始日期置为查询日期
            String dateStr = DateUtils.formatString(queryDate, FORMAT_YMDHMS);
            allDs = allDs.updateField("begindate", "to_date('" + dateStr + "', 'yyyy-MM-dd HH:mm:ss')");
        }


        //1 增加term字段
        allDs = allDs.addFields(new String[]{"''", "5"}, new String[]{"term", "termsort"});

        // The placeholder columns added just above give the fixed result meta; the map only fills
        // in their values.
        RowMeta rowMetas = allDs.getRowMeta();
        // Each row's term is taken from begindate and enddate. Past-due residual contracts are
        // OVERDUE, those ending on the query day fall within one year, and the rest are matched by
        // the y/m/d string from getDiff_ymd.
        allDs = allDs.map(new MapFunction() {

            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                List<Object> rowInfo = new ArrayList<>(10);
                for (String fieldName : rowMetas.getFieldNames()) {
                    Date begindate = row.getDate("begindate");
                    Date enddate = row.getDate("enddate");
                    String term = GuaranteeReportHelper.getDiff_ymd(begindate, enddate);

                    GuaranteeTermEnum guaranteeTermEnum;
                    //剩余期限：已过到期日为逾期，到期日为查询当天算一年内
                    if ("residual".equals(termType) && enddate.before(begindate)) {
                        guaranteeTermEnum = GuaranteeTermEnum.OVERDUE;
                    } else if ("residual".equals(termType) && GuaranteeReportHelper.isSameDay(begindate, enddate)) {
                        guaranteeTermEnum = GuaranteeTermEnum.IN_ONEYEAR;
                    } else {
                        guaranteeTermEnum = GuaranteeTermEnum.matchExp(term);
                    }

                    if ("term".equals(fieldName)) {
                        // The flag selects the localized text for display or the enum number as
                        // the stored value; termsort always holds the enum index, so sorting works
                        // either way.
                        if (isChangeToChinese) {
                            rowInfo.add(guaranteeTermEnum.getText().loadKDString());
                        } else {
                            rowInfo.add(guaranteeTermEnum.getNumber());
                        }
                    } else if ("termsort".equals(fieldName)) {
                        rowInfo.add(guaranteeTermEnum.getIndex());
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }

                }
                return rowInfo.toArray();
            }
        });

        return allDs;
    }

    /**
     * 获取i天后的日期
     *
     * @param date
     * @param i
     * @return
     */
    public static Date getNextDay(Date date, int i) {
        // The calendar uses the JVM default zone and keeps the time of day of the date given.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // Setting the day past the month's length rolls over because GregorianCalendar is lenient
        // by default. For example, day 31 plus 1 becomes the first of the next month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + i);
        return cal.getTime();
    }


    /**
     * 根据起始日期获取相距多少年 多少月 多少天
     * 1.结束日期为月末，开始日期的日不小于结束日期的日且天相差大于0，月加1，天数为0；月满12则年加1，月为0
     * 2.结束日期为月末且开始日期也为月末，天数为0
     *
     * @param startDate
     * @param endDate
     */

    public static String getDiff_ymd(Date startDate, Date endDate) {


        // Both dates are cut to calendar days in DEFAULT_ZONE, so times of day never affect the
        // result.
        LocalDate startLocalDate = date2LocalDate(startDate);
        LocalDate endLocalDate = date2LocalDate(endDate);
        // Period.between counts whole years, months and days. If the end is before the start, all
        // parts are negative and the string comes out empty, as it also does for equal dates.
        Period between = Period.between(startLocalDate, endLocalDate);
        StringBuilder sBuilder = new StringBuilder();
        int years = between.getYears();
        int months = between.getMonths();
        int days = between.getDays();
        int endMonthDay = endLocalDate.getDayOfMonth();
        // The adjustments apply only when the end date is the last day of its month.
        boolean isEndMonthDay = endLocalDate.lengthOfMonth() == endMonthDay;
        int startDayOfMonth = startLocalDate.getDayOfMonth();
        if (isEndMonthDay) {
            // For example, from the 31st of a month to the 30th, the last day, of the following
            // 30-day month, Period gives 30 days; this rule counts it as one month, "1m". Twelve
            // such months roll over into a year.
            if (startDayOfMonth >= endMonthDay && days > 0) {
                ++months;
                if (months == 12) {
                    years += 1;
                    months = 0;
                }
                days = 0;
            } else if (startDayOfMonth == startLocalDate.lengthOfMonth()) {
                // A start on its own month's last day also counts as a whole month. For example,
                // from the last day of a 28-day month to the end of a 31-day month, Period gives 1
                // month 3 days, which becomes "1m".
                days = 0;
            }
        }

        // Zero parts are left out, so a difference of exactly one year is "1y" and not "1y0m0d".
        if (years > 0) {
            sBuilder.append(years).append("y");
        }
        if (months > 0) {
            sBuilder.append(months).append("m");
        }
        if (days > 0) {
            sBuilder.append(days).append("d");
        }

        return sBuilder.toString();
    }

    public static LocalDate date2LocalDate(final Date date) {
        return date2LocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime date2LocalDateTime(final Date date) {
        // Converts through the instant, so the local date depends on DEFAULT_ZONE.
        return LocalDateTime.ofInstant(date.toInstant(), DEFAULT_ZONE);
    }


    /**
     * 判断两个日期是否为同一天
     *
     * @param firstDate
     * @param secondDate
     * @return
     */
    public static boolean isSameDay(Date firstDate, Date secondDate) {
        // Either date being null gives false rather than an exception, and only the calendar day
        // in DEFAULT_ZONE is compared.
        if (firstDate != null && secondDate != null) {
            LocalDate date1 = date2LocalDate(firstDate);
            LocalDate date2 = date2LocalDate(secondDate);
            return date1.isEqual(date2);
        } else {
            return false;
        }
    }


}
