/*
 * Turns a set of organizations, periods and an account table into balance-query subtasks, one per
 * organization and period that still has accounts after filtering. The constructor does all the
 * querying. It first reads the scheme's data source filter into an optional account restriction
 * and gathers top-level select fields. It then groups accounts by period and fills the queue with
 * (org, period, accounts) tuples. next() removes tuples from that queue, so each subtask is handed
 * out once, and hasNext() becomes false when the queue is drained.
 */
package kd.fi.psa.business.base.datasync;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.business.base.datasync.param.BalanceQueryParam;

/**
 * 迭代器处理
 */
public class FAFGlBalanceParamIterator implements Iterator<BalanceQueryParam> {

    private static final Log logger = LogFactory.getLog(FAFGlBalanceParamIterator.class);

    protected Set<Long> orgIds;
    protected Set<Long> periodIds;

    protected Long acctTableId;
    protected Long bookTypeId;

    protected FAFDataSyncDTO syncDto;
    /**
     * Each tuple holds organization id, period id and the account ids valid for that pair; it is
     * filled only during construction and emptied by next().
     */
    protected ConcurrentLinkedQueue<ThreeTuple<Long, Long, Set<Long>>> subTaskInfoQueue;

    /**
     * Null means the data source has no usable filter, so accounts are unrestricted; an empty set
     * means the filter matched nothing, and no subtasks are built.
     */
    protected Set<Long> accountIdSet;

    /**
     * Top-level field names requested by the sync, excluding id and period, copied into every
     * produced param.
     */
    protected Set<String> selectorSet = new HashSet<>(20);


    public FAFGlBalanceParamIterator(Set<Long> orgIds, Set<Long> periodIds, Long acctTableId, Long bookTypeId, FAFDataSyncDTO syncDto) {
        this.orgIds = orgIds;
        this.periodIds = periodIds;
        this.acctTableId = acctTableId;
        this.subTaskInfoQueue = new ConcurrentLinkedQueue<>();
        this.bookTypeId = bookTypeId;
        this.syncDto=syncDto;
        // Order matters: dataSourceFieldProcess sets accountIdSet, which confirmAccountView reads
        // to decide whether and how to restrict accounts.
        dataSourceFieldProcess();
        confirmAccountView();
    }

    protected void dataSourceFieldProcess() {
        // Expects the scheme to reference a data source; its config is loaded from cache by that
        // id.
        long dataSourceId=syncDto.getScheme().getDynamicObject("datasource").getLong("id");
        DynamicObject dataSourceConfig=BusinessDataServiceHelper.loadSingleFromCache(dataSourceId,"psa_datasourceconfig");
        String filterJson=dataSourceConfig.getString("entityfilter_tag");
        if(StringUtils.isNotEmpty(filterJson)){
            FilterCondition filterCondition=SerializationUtils.fromJsonString(filterJson,FilterCondition.class);
            MainEntityType entityType= EntityMetadataCache.getDataEntityType("bd_accountview");
            FilterBuilder filterBuilder=new FilterBuilder(entityType,filterCondition);
            filterBuilder.buildFilter(false);
            QFilter qFilter=filterBuilder.getQFilter();
            // accountIdSet stays null when there is no filter JSON or no filter can be built,
            // leaving accounts unrestricted.
            if(qFilter!=null){
                accountIdSet=new HashSet<>(10*10);
                try(DataSet accountDs= QueryServiceHelper.queryDataSet("psa.datasync.FAFGlBalanceParamIterator.dataSourceFieldProcess",
                        "bd_accountview","id",
                            qFilter.toArray(),null
                        )){
                    while(accountDs.hasNext()){
                        accountIdSet.add(accountDs.next().getLong("id"));
                    }
                }
            }
        }
        Set<String> selectFields = syncDto.getSelectFieldSet();
        for(String selector:selectFields){
            if(!"id".equals(selector) && !"period".equals(selector)){
                // A dotted path keeps only its first segment, so "account.number" and
                // "account.name" both collapse to one "account" entry in the set.
                if(selector.contains(".")){
                    selectorSet.add(selector.substring(0,selector.indexOf(".")));
                }else{
                    selectorSet.add(selector);
                }
            }
        }
    }


    protected void confirmAccountView() {
        logger.info("MACC-Balance: accounts" + accountIdSet);
        // A filter that matched no accounts leaves the queue empty, so the iterator yields
        // nothing.
        if(accountIdSet != null && accountIdSet.size() == 0) {
            return;
        }

        // Period end dates are loaded once and reused for every organization.
        DynamicObjectCollection periodCollection = QueryServiceHelper.query("bd_period", "id, enddate", new QFilter[]{new QFilter("id", "in", periodIds)});
        //key:期间id  value:账户集合
        for (Long orgId : orgIds) {
            // Built fresh per organization and keyed by period id, so account sets never mix
            // across organizations.
            Map<Long, Set<Long>> periodAccountMap = new HashMap<>(periodCollection.size());
            // 查出核算组织并归类会计期间
            QFilter fOrgId = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
            QFilter fAcctTableId = new QFilter("accounttable", "=", acctTableId);
            try(DataSet accountIdDs = QueryServiceHelper.queryDataSet("psa.datasync.FAFGlBalanceParamIterator.confirmAccountView", "bd_accountview", "id, startdate, enddate", new QFilter[]{fOrgId, fAcctTableId}, null)){
                while (accountIdDs.hasNext()) {
                    // 归类
                    Row next = accountIdDs.next();
                    for (DynamicObject period : periodCollection) {
                        Date enddate = period.getDate("enddate");
                        // Accounts missing either a start or an end date are never assigned to any
                        // period.
                        if(next.getDate("startdate") != null &&   next.getDate("enddate") != null){
                            // An account belongs to a period when the period's end date falls
                            // within the account's start and end dates, both inclusive; an account
                            // whose end date equals the period end still counts.
                            if (enddate.compareTo(next.getDate("startdate")) >= 0 && enddate.compareTo(next.getDate("enddate")) <= 0) {
                                // 放到期间的账户集合对象中
                                long periodId = period.getLong("id");
                                if (periodAccountMap.get(periodId) == null) {
                                    periodAccountMap.put(periodId, new HashSet<>(Collections.singletonList(next.getLong("id"))));
                                } else {
                                    periodAccountMap.get(periodId).add(next.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }

            // 会计期间账户与数据源过滤账户取交集
            for (Map.Entry<Long, Set<Long>> entry : periodAccountMap.entrySet()) {
                Set<Long> accountIds = entry.getValue();
                // retainAll changes the set stored in the map, and that reduced set is the one
                // queued.
                if (CollectionUtils.isNotEmpty(accountIdSet)) {
                    accountIds.retainAll(accountIdSet);
                }
                // Periods left with no accounts after intersection are skipped, so no subtask has
                // an empty account list.
                if (CollectionUtils.isEmpty(accountIds)) continue;
                subTaskInfoQueue.add(new ThreeTuple<>(orgId, entry.getKey(), accountIds));
            }
        }
    }

    @Override
    public boolean hasNext() {
        return !subTaskInfoQueue.isEmpty();
    }

    @Override
    public BalanceQueryParam next() {
        // Returns null rather than throwing when the queue is empty, so callers should check
        // hasNext() first.
        if (hasNext()) {
            ThreeTuple<Long, Long, Set<Long>> info = subTaskInfoQueue.remove();
            BalanceQueryParam param = new BalanceQueryParam();
            param.setOrgId(info.item1);
            param.setPeriodId(info.item2);
            Set<Long> accountIds = info.item3;
            for (Long accountId : accountIds) {
                // Each account is registered with a null value, meaning no assist-group detail is
                // given.
                param.setAccountAssgrp(accountId, null);
            }
            param.setAccountTableId(acctTableId);
            param.setBookTypeId(bookTypeId);
            for(String selector:selectorSet){
                param.addSelector(selector);
            }
            logger.info("MACC-BALANCE selectFields:"+param.getSelector());
            logger.info("MACC-BALANCE param:" + param);
            return param;
        }
        return null;
    }


    /**
     * Returns the live set, so changes by callers affect params produced afterwards.
     */
    public Set<String> getSelectorSet() {
        return selectorSet;
    }
}
