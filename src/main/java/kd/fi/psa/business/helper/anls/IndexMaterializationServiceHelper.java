/*
 * Rebuilds the psa_general_receipt rows of one indexmodel and period for a list of orgs. It reads
 * the index ids configured for each type and loads their values from the model's view. It then
 * deletes and recreates one row per type and org with target, actual and rate figures, and adds
 * zero rows for any ancestor org that has none. Finally it sets pid, isgroupnode and contribution
 * by walking the org tree in level order. Every step works on shared in-memory maps (type to org
 * to receipt id, receipt id to new or loaded object), and nothing is saved until the end.
 */
package kd.fi.psa.business.helper.anls;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.Pair;
import kd.fi.psa.common.constant.AnlsConstants;
import kd.fi.psa.common.data.IndexCommonConfig;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class IndexMaterializationServiceHelper {

    private static final Log log = LogFactory.getLog(IndexMaterializationServiceHelper.class);

    /**
     * Changes orgIds in place: groupByLevel replaces its content with the same orgs sorted by
     * level, so the caller's list must be modifiable and comes back reordered, minus any org
     * absent from the structure view. Every org left in the list, and each of its ancestors, is
     * looked up in getOrgInfo without a null check.
     */
    public static void updateGeneralReceipt(Long systemId, Long indexmodelId, Long periodId, List<Long> orgIds) {
        // One config per type; if two config rows of this model share a type, the later row
        // replaces the earlier one.
        Map<String, IndexCommonConfig> type2actualAndTag = new HashMap<>(8);
        Set<Long> allFasindex = new HashSet<>(16);
        //先从配置表里找出指标模型对应的指标
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.psa.formplugin.IndexModelSyncDataFormPlugin", "psa_common_config", "indexmodel,type,actual,target,molecule,denominator", new QFilter[]{new QFilter("indexmodel", "=", indexmodelId)}, "")) {
            for (Row row : ds) {
                type2actualAndTag.put(row.getString("type"), new IndexCommonConfig(row.getString("type"),
                        row.getLong("indexmodel"), row.getLong("target"), row.getLong("actual"), row.getLong("molecule"), row.getLong("denominator")));
                // Collects every index id that any type needs, so that the single view query below
                // fetches them all at once.
                allFasindex.add(row.getLong("actual"));
                allFasindex.add(row.getLong("target"));
                allFasindex.add(row.getLong("molecule"));
                allFasindex.add(row.getLong("denominator"));
            }
        }
        // With no configured types there is nothing to rebuild, and existing receipts are left as
        // they are.
        if (ObjectUtils.isEmpty(type2actualAndTag)) {
            return;
        }
        // Sorts orgIds by level in place, so every later loop over orgIds handles higher levels
        // before lower ones.
        groupByLevel(orgIds);
        Set<Long> finalOrgIds = new HashSet<>(16);
        Map<Long, List<Long>> id2AllParentOrgIds = new HashMap<>(16);
        // Each entry maps an org to a pair of its parent org id (0 for a top org) and the set that
        // the code below treats as its direct child orgs.
        Map<Long, Pair<Long, Set<Long>>> allOrgs = CommonReportServiceHelper.getOrgInfo();
        for (Long org : orgIds) {
            Pair<Long, Set<Long>> pair = allOrgs.get(org);
            finalOrgIds.addAll(pair.getValue());
            // A top org is its own whole chain, so the chain pass below always reaches the org
            // itself.
            if (pair.getKey() == 0L) {
                id2AllParentOrgIds.put(org, Collections.singletonList(org));
                continue;
            }
            // The chain runs from the top org down to this org, e.g. [10, 20, 30] for org 30 under
            // 20 under 10; both ancestors and children join finalOrgIds so that their values are
            // queried too.
            List<Long> parentIds = getAllParentOrgIds(allOrgs, org);
            id2AllParentOrgIds.put(org, parentIds);
            finalOrgIds.addAll(parentIds);
        }
        finalOrgIds.addAll(orgIds);
        Map<Long, Map<Long, BigDecimal>> org2fasindex = new HashMap<>(finalOrgIds.size());
        String tablenumberview = null;
        // If several rows match, the last one read wins; if none match, the view stays null, no
        // values are loaded, and only zero placeholder rows are built below.
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.psa.formplugin.IndexModelSyncDataFormPlugin", "psa_indexmodel", "tablenumberview", new QFilter[]{new QFilter("id", "=", indexmodelId)}, "")) {
            for (Row row : ds) {
                tablenumberview = row.getString("tablenumberview");
            }
        }
        QFilter orgF = new QFilter("org", "in", orgIds);
        QFilter periodF = new QFilter("period", "=", periodId);
        QFilter typeF = new QFilter("type", "in", type2actualAndTag.keySet());
        // Only rows of the requested orgs are deleted; rows of their ancestors and children
        // survive and are loaded and updated further down.
        DeleteServiceHelper.delete("psa_general_receipt",
                new QFilter[]{typeF, periodF, orgF});
        // item1 and item2 are the field names the model's view uses for org and period, not their
        // values.
        Tuple<String, String> orgAndPeriod = getOrgAndPeriod(systemId);
        if (tablenumberview != null) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.psa.formplugin.IndexModelSyncDataFormPlugin", tablenumberview, orgAndPeriod.item1 + "," + orgAndPeriod.item2 + ",index_pk,index_valuetype,index_value", new QFilter[]{new QFilter(orgAndPeriod.item1, "in", finalOrgIds),
                    new QFilter(orgAndPeriod.item2, "=", periodId),
                    new QFilter("index_valuetype", "=", "00"),
                    new QFilter("index_pk", "in", allFasindex)
            }, "")) {
                for (Row row : ds) {
                    org2fasindex.compute(row.getLong(orgAndPeriod.item1), (k, v) -> {
                        if (v == null) {
                            v = new HashMap<>(16);
                        }
                        BigDecimal value = BigDecimal.ZERO;
                        // index_value may arrive as a BigDecimal, as another type or as null; null
                        // and text that does not parse as a number both count as zero, and a parse
                        // failure is also logged.
                        Object rowValue = row.get("index_value");
                        if (rowValue == null) {
                            value = BigDecimal.ZERO;
                        } else {
                            if (rowValue instanceof BigDecimal) {
                                value = (BigDecimal) rowValue;
                            } else {
                                // 尝试将其他类型转换为 BigDecimal
                                try {
                                    value = new BigDecimal(rowValue.toString());
                                } catch (NumberFormatException e) {
                                    // 处理转换失败的情况
                                    log.warn("Failed to convert value to BigDecimal: " + rowValue);
                                    value = BigDecimal.ZERO;
                                }
                            }
                        }

                        // Any zero, whatever its scale (for example 0.00), becomes the plain
                        // BigDecimal.ZERO.
                        if (value.compareTo(BigDecimal.ZERO) == 0) {
                            value = BigDecimal.ZERO;
                        }
                        // If the view returns the same org and index twice, the later row
                        // overwrites the earlier value.
                        v.put(row.getLong("index_pk"), value);
                        return v;
                    });
                }
            }
        }

        Map<String, Map<Long, Long>> type2org2receipts = new HashMap<>(8);

        Map<Long, DynamicObject> newReceipts = new HashMap<>(finalOrgIds.size() * type2actualAndTag.size());
        //计算所有的汇总数据
        for (Map.Entry<String, IndexCommonConfig> entry : type2actualAndTag.entrySet()) {
            String type = entry.getKey();
            Map<Long, Long> org2receipt = new HashMap<>(finalOrgIds.size());
            type2org2receipts.put(type, org2receipt);
            // Orgs with no loaded value get no row here; the chain pass below gives them a zero
            // row instead.
            for (Long orgId : orgIds) {
                Map<Long, BigDecimal> index2Value = org2fasindex.get(orgId);
                if (index2Value == null) {
                    continue;
                }
                IndexCommonConfig indexCommonConfig = entry.getValue();
                Long actualIndex = indexCommonConfig.getActual();
                Long tarIndeex = indexCommonConfig.getTarget();
                Long molecule = indexCommonConfig.getMolecule();
                Long denominator = indexCommonConfig.getDenominator();
                BigDecimal actualValue = index2Value.get(actualIndex);
                if (actualValue == null) {
                    actualValue = BigDecimal.ZERO;
                }
                BigDecimal tarValue = index2Value.get(tarIndeex);
                if (tarValue == null) {
                    tarValue = BigDecimal.ZERO;
                }
                DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("psa_general_receipt");
                long receiptId = IDService.get().genLongId();
                dyn.set("id", receiptId);
                dyn.set("org", orgId);
                dyn.set("period", periodId);
                dyn.set("type", type);
                dyn.set("indexmodel", indexmodelId);
                dyn.set("currency", 1L);
                dyn.set("target", tarIndeex);
                dyn.set("targetvalue", tarValue);
                dyn.set("actual", actualIndex);
                dyn.set("actualvalue", actualValue);
                // The difference uses the original target, before a zero target is swapped for
                // one: target 100 and actual 80 give 20.
                BigDecimal discrepancyrate = tarValue.subtract(actualValue);
                dyn.set("discrepancyrate", discrepancyrate);
                //目标值为0时可能会出现除0，所以默认把0替换成1
                if (tarValue.compareTo(BigDecimal.ZERO) == 0) {
                    tarValue = BigDecimal.ONE;
                }
                // Rounded to four places half up: actual 80 over target 100 gives 0.8000; with a
                // zero target the divisor is one, so actual 80 gives 80.0000.
                BigDecimal achievementrate = actualValue.divide(tarValue, 4, BigDecimal.ROUND_HALF_UP);
                // For DEBT the rate is inverted, so actual 80 over target 100 stores 1 - 0.8000 =
                // 0.2000.
                if (AnlsCommonTypeEnum.DEBT.getValue().equals(type)) {
                    achievementrate = BigDecimal.ONE.subtract(achievementrate);
                }
                dyn.set("achievementrate", achievementrate);
                // rowid is the receipt's own id as text, the same value that the pid fields set
                // later point to.
                dyn.set("rowid", String.valueOf(dyn.getLong("id")));
                dyn.set("molecule", molecule);
                dyn.set("denominator", denominator);
                dyn.set("moleculevalue", index2Value.get(molecule) == null ? BigDecimal.ZERO : index2Value.get(molecule));
                dyn.set("denominatorvalue", index2Value.get(denominator) == null ? BigDecimal.ZERO : index2Value.get(denominator));
                dyn.set("contribution", BigDecimal.ZERO);
                dyn.set("contributiondesc", BigDecimal.ZERO);
                dyn.set("isgroupnode", "0");

                org2receipt.put(orgId, receiptId);
                newReceipts.put(receiptId, dyn);
            }
        }

        //把已有的相关数据收集起来后面持久化
        DynamicObject[] receipts = BusinessDataServiceHelper.load("psa_general_receipt", "id,org,period,type,indexmodel,contributiondesc,currency,target,targetvalue,actual,actualvalue,molecule,moleculevalue,denominator,denominatorvalue,achievementrate,contribution,discrepancyrate,pid,rowid,isgroupnode",
                new QFilter[]{new QFilter("type", "in", type2actualAndTag.keySet()), new QFilter("period", "=", periodId), new QFilter("org", "in", finalOrgIds)});

        // The requested orgs' rows were deleted above, so the loaded rows belong only to their
        // ancestors and children.
        Map<Long, DynamicObject> updateReceipts = new HashMap<>(receipts.length);
        //把更多的关联关系补充完整
        for (DynamicObject dyn : receipts) {
            Map<Long, Long> org2receipts = type2org2receipts.get(dyn.getString("type"));
            if (org2receipts == null) {
                org2receipts = new HashMap<>(finalOrgIds.size());
            }
            long receiptId = dyn.getLong("id");
            // org_id reads the id of the org reference; a loaded row takes the same slot a new row
            // would, so later lookups by org find whichever exists.
            org2receipts.put(dyn.getLong("org_id"), receiptId);
            updateReceipts.put(receiptId, dyn);
        }
        // Gives every org on each requested org's chain a row for every type, so that later
        // lookups of an org or its parent do not miss for lack of data.
        for (Map.Entry<String, Map<Long, Long>> entry : type2org2receipts.entrySet()) {
            Map<Long, Long> org2receipts = entry.getValue();
            for (Long orgId : orgIds) {
                List<Long> parentOrgIds = id2AllParentOrgIds.get(orgId);

                // pid holds the receipt id of the org one level above in this chain, whether that
                // row is new, loaded or a placeholder, so a new placeholder points to its real
                // parent; it is 0 for the top org.
                Long pid = 0L;
                for (Long parentOrgId : parentOrgIds) {
                    DynamicObject parentReceipt = getReceiptDyn(org2receipts.get(parentOrgId), newReceipts, updateReceipts);
                    if (parentReceipt == null) {
                        parentReceipt = BusinessDataServiceHelper.newDynamicObject("psa_general_receipt");
                        IndexCommonConfig indexCommonConfig = type2actualAndTag.get(entry.getKey());
                        Long actualIndex = indexCommonConfig.getActual();
                        Long tarIndeex = indexCommonConfig.getTarget();
                        Long molecule = indexCommonConfig.getMolecule();
                        Long denominator = indexCommonConfig.getDenominator();
                        long receiptId = IDService.get().genLongId();
                        parentReceipt.set("id", receiptId);
                        parentReceipt.set("org", parentOrgId);
                        parentReceipt.set("period", periodId);
                        parentReceipt.set("type", entry.getKey());
                        parentReceipt.set("indexmodel", indexmodelId);
                        parentReceipt.set("currency", 1L);
                        parentReceipt.set("target", tarIndeex);
                        parentReceipt.set("targetvalue", BigDecimal.ZERO);
                        parentReceipt.set("actual", actualIndex);
                        parentReceipt.set("actualvalue", BigDecimal.ZERO);
                        parentReceipt.set("achievementrate", BigDecimal.ZERO);
                        parentReceipt.set("discrepancyrate", BigDecimal.ZERO);
                        parentReceipt.set("rowid", String.valueOf(parentReceipt.getLong("id")));
                        parentReceipt.set("molecule", molecule);
                        parentReceipt.set("denominator", denominator);
                        parentReceipt.set("moleculevalue", BigDecimal.ZERO);
                        parentReceipt.set("denominatorvalue", BigDecimal.ZERO);
                        //父组织的父id一般为0，先拼接好
                        parentReceipt.set("pid", String.valueOf(pid));
                        parentReceipt.set("contribution", BigDecimal.ZERO);
                        parentReceipt.set("contributiondesc", BigDecimal.ZERO);
                        parentReceipt.set("isgroupnode", "0");

                        org2receipts.put(parentOrgId, receiptId);
                        newReceipts.put(receiptId, parentReceipt);
                    }
                    pid = parentReceipt.getLong("id");
                }
            }
        }

        //处理贡献度
        List<String> profitTypes = Arrays.asList(AnlsCommonTypeEnum.OPERATING_REVENUE.getValue(), AnlsCommonTypeEnum.TOTAL_PROFIT.getValue(), AnlsCommonTypeEnum.TOTAL_PROFIT_2.getValue());
        // Second pass that sets pid, isgroupnode and contribution; it runs after the chain pass,
        // so every org on each chain already has a row.
        for (Map.Entry<String, Map<Long, Long>> entry : type2org2receipts.entrySet()) {
            Map<Long, Long> org2receipts = entry.getValue();
            //这几个的贡献度计算方法比较特殊
            if (profitTypes.contains(entry.getKey())) {
                // For revenue and profit types, an org's contribution is its share of its sibling
                // group's total gap between actual and target.
                for (Long orgId : orgIds) {
                    Pair<Long, Set<Long>> pair = allOrgs.get(orgId);
                    if (pair != null) {
                        Long parentOrgId = pair.getKey();
                        //有上级组织时按同级组织汇总计算贡献度
                        if (parentOrgId != 0L) {
                            DynamicObject parentDyn = getReceiptDyn(org2receipts.get(pair.getKey()), newReceipts, updateReceipts);
                            Pair<Long, Set<Long>> parentPair = allOrgs.get(pair.getKey());
                            Set<Long> broOrgs = parentPair.getValue();
                            if (broOrgs != null && broOrgs.size() > 0) {
                                BigDecimal sumActualvalue = BigDecimal.ZERO;
                                BigDecimal sumTargetvalue = BigDecimal.ZERO;
                                for (Long broOrg : broOrgs) {
                                    DynamicObject broDyn = getReceiptDyn(org2receipts.get(broOrg), newReceipts, updateReceipts);
                                    if (broDyn == null) {
                                        continue;
                                    }
                                    sumTargetvalue = sumTargetvalue.add(broDyn.getBigDecimal("targetvalue"));
                                    sumActualvalue = sumActualvalue.add(broDyn.getBigDecimal("actualvalue"));
                                }
                                // The group gap is summed over siblings that have a row of this
                                // type; a zero gap is replaced by one so that the division below
                                // cannot fail.
                                BigDecimal actualValue = sumActualvalue.subtract(sumTargetvalue);
                                //防止除0异常
                                if (actualValue.compareTo(BigDecimal.ZERO) == 0) {
                                    actualValue = BigDecimal.ONE;
                                }
                                for (Long broOrg : broOrgs) {
                                    DynamicObject broDyn = getReceiptDyn(org2receipts.get(broOrg), newReceipts, updateReceipts);
                                    if (broDyn == null) {
                                        continue;
                                    }
                                    // Example: siblings A (actual 120, target 100) and B (actual
                                    // 90, target 100) give a group gap of 10, so A gets 20/10 =
                                    // 2.0000 and B gets -10/10 = -1.0000.
                                    BigDecimal contribution = broDyn.getBigDecimal("actualvalue").subtract(broDyn.getBigDecimal("targetvalue")).divide(actualValue, 4, BigDecimal.ROUND_HALF_UP);
                                    // With a negative group gap the sign is flipped: a gap of -20
                                    // and a sibling gap of -10 give contribution 0.5000 and
                                    // contributiondesc -0.5000.
                                    BigDecimal contributiondesc = actualValue.compareTo(BigDecimal.ZERO) < 0 ? contribution.negate() : contribution;
                                    broDyn.set("contribution", contribution);
                                    broDyn.set("contributiondesc", contributiondesc);
                                    // The whole sibling group is rewritten each time any of its
                                    // members is visited, and it gets the same values again.
                                    broDyn.set("pid", String.valueOf(parentDyn.getLong("id")));
                                    Pair<Long, Set<Long>> broOrgsPair = allOrgs.get(broOrg);
                                    boolean hasChildren = false;
                                    // A sibling is a group node when at least one of its children
                                    // has a row of this type, whether new or loaded.
                                    if (broOrgsPair != null && broOrgsPair.getValue() != null && broOrgsPair.getValue().size() > 0) {
                                        Set<Long> orgKeySet = org2receipts.keySet();
                                        for (Long orgKey : broOrgsPair.getValue()) {
                                            if (orgKeySet.contains(orgKey)) {
                                                hasChildren = true;
                                                break;
                                            }
                                        }
                                    }
                                    broDyn.set("isgroupnode", hasChildren ? "1" : "0");
                                }
                            }
                        } else {
                            // A top org always has a row here because the chain pass created one,
                            // so it becomes a root with pid 0 and no contribution.
                            DynamicObject dyn = getReceiptDyn(org2receipts.get(orgId), newReceipts, updateReceipts);
                            dyn.set("contribution", BigDecimal.ZERO);
                            dyn.set("contributiondesc", BigDecimal.ZERO);
                            dyn.set("isgroupnode", "1");
                            dyn.set("pid", "0");
                        }
                    }
                }
            } else {
                //普通的组织上下级贡献计算
                for (Long orgId : orgIds) {
                    Pair<Long, Set<Long>> pair = allOrgs.get(orgId);
                    if (pair != null) {
                        // When no row exists for the parent key, as for a top org whose key is 0,
                        // the org gets pid 0 and contribution 0.
                        DynamicObject parentDyn = getReceiptDyn(org2receipts.get(pair.getKey()), newReceipts, updateReceipts);
                        DynamicObject curDyn = getReceiptDyn(org2receipts.get(orgId), newReceipts, updateReceipts);
                        if (curDyn == null) {
                            continue;
                        }
                        BigDecimal contribution = BigDecimal.ZERO;
                        BigDecimal actualValue = BigDecimal.ZERO;
                        if (parentDyn != null) {
                            contribution = calculateContribution(parentDyn, curDyn);
                            curDyn.set("pid", String.valueOf(parentDyn.getLong("id")));
                            actualValue = parentDyn.getBigDecimal("denominatorvalue").subtract(curDyn.getBigDecimal("denominatorvalue"));
                            //如果自己有父节点，则标记父节点为分组节点
                            parentDyn.set("isgroupnode", "1");
                        } else {
                            curDyn.set("pid", "0");
                        }

                        curDyn.set("contribution", contribution);
                        // The sign check uses the raw denominator difference, so a zero difference
                        // keeps the sign even though calculateContribution divides by one.
                        BigDecimal contributiondesc = actualValue.compareTo(BigDecimal.ZERO) < 0 ? contribution.negate() : contribution;
                        curDyn.set("contributiondesc", contributiondesc);
                        boolean hasChildren = false;
                        // Children are also scored against this org, which fills contribution for
                        // children that are not in orgIds, such as loaded rows; their pid is not
                        // changed here, and children in orgIds are scored again with the same
                        // parent on their own turn.
                        for (Long childOrg : pair.getValue()) {
                            DynamicObject childDyn = getReceiptDyn(org2receipts.get(childOrg), newReceipts, updateReceipts);
                            if (childDyn != null) {
                                hasChildren = true;
                                contribution = calculateContribution(curDyn, childDyn);
                                childDyn.set("contribution", contribution);
                                BigDecimal actualValueChild = curDyn.getBigDecimal("denominatorvalue").subtract(childDyn.getBigDecimal("denominatorvalue"));
                                BigDecimal contributiondescCHILD = actualValueChild.compareTo(BigDecimal.ZERO) < 0 ? contribution.negate() : contribution;
                                childDyn.set("contributiondesc", contributiondescCHILD);
                            }
                        }
                        curDyn.set("isgroupnode", hasChildren ? "1" : "0");
                    }
                }
            }
        }
        // New rows are saved first; loaded rows are written back with their changed pid,
        // contribution and isgroupnode.
        batchSave(newReceipts);
        batchSave(updateReceipts);
    }

    /**
     * 每999条保存一次
     */
    private static void batchSave(Map<Long, DynamicObject> receiptMap) {
        // Saves the map's objects in chunks of at most 999 per save call, plus one call for the
        // remainder: 2000 objects give chunks of 999, 999 and 2. An empty map issues no call.
        if (ObjectUtils.isEmpty(receiptMap)) {
            return;
        }
        List<DynamicObject> saveList = new ArrayList<>(999);
        for (Map.Entry<Long, DynamicObject> entry : receiptMap.entrySet()) {
            saveList.add(entry.getValue());
            if (saveList.size() >= 999) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                saveList.clear();
            }
        }
        if (saveList.size() > 0) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Resolves a receipt id to its object, looking first at rows built in this run and then at
     * loaded rows; an empty id gives null.
     */
    private static DynamicObject getReceiptDyn(Long receiptId, Map<Long, DynamicObject> newReceipts, Map<Long, DynamicObject> updateReceipts) {
        if (ObjectUtils.isEmpty(receiptId)) {
            return null;
        }
        DynamicObject receiptDyn = newReceipts.get(receiptId);
        if (receiptDyn == null) {
            receiptDyn = updateReceipts.get(receiptId);
        }
        return receiptDyn;
    }

    //对组织排序
    private static void groupByLevel(List<Long> orgIds) {
        // Keeps only orgs found in the AnlsConstants.VIEW_ID structure view and reloads them in
        // ascending level order; an org with several rows in that view appears more than once.
        try (DataSet ds = QueryServiceHelper.queryDataSet("", "bos_org_structure", "org,level", new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("view", "=", AnlsConstants.VIEW_ID)},
                "level asc")) {
            orgIds.clear();
            for (Row row : ds) {
                orgIds.add(row.getLong("org"));
            }
        }
    }

    /**
     * Returns the parent's actualvalue minus the ratio of the parent's molecule surplus to its
     * denominator surplus over the child, rounded to four places; a zero denominator surplus
     * becomes one. Example: parent actual 0.25, molecule 50, denominator 200; child molecule 20,
     * denominator 100 gives 0.25 - 30/100 = -0.0500.
     */
    private static BigDecimal calculateContribution(DynamicObject parentDyn, DynamicObject dyn) {
        BigDecimal denominatorvalue = parentDyn.getBigDecimal("denominatorvalue");
        BigDecimal denominatorvalueChild = dyn.getBigDecimal("denominatorvalue");
        BigDecimal actualValue = denominatorvalue.subtract(denominatorvalueChild);
        if (actualValue.compareTo(BigDecimal.ZERO) == 0) {
            actualValue = BigDecimal.ONE;
        }
        BigDecimal contribution = parentDyn.getBigDecimal("actualvalue")
                .subtract(parentDyn.getBigDecimal("moleculevalue").subtract(dyn.getBigDecimal("moleculevalue")).divide(actualValue, 4, BigDecimal.ROUND_HALF_UP));
        return contribution;
    }

    //递归获取所有的上级组织id
    private static List<Long> getAllParentOrgIds(Map<Long, Pair<Long, Set<Long>>> allOrgs, Long orgId) {
        // Recurses through parent keys until it reaches 0, then appends each org on the way back,
        // so the result starts with the top org and ends with orgId; every org on the chain must
        // be present in allOrgs.
        Long parentId = allOrgs.get(orgId).getKey();
        List<Long> parentOrgIds;
        if (parentId != 0L) {
            parentOrgIds = getAllParentOrgIds(allOrgs, parentId);
        } else {
            parentOrgIds = new ArrayList<>(8);
        }
        parentOrgIds.add(orgId);
        return parentOrgIds;
    }


    /**
     * Returns this system's dimension numbers whose source is bos_org (item1) and
     * psa_analysisperiod (item2), used as field names in the view query; a missing dimension
     * leaves its name empty, and with several matches the last row read wins.
     */
    private static Tuple<String, String> getOrgAndPeriod(Long systemId) {
        String org = "", period = "";
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.psa.formplugin.IndexModelSyncDataFormPlugin", "psa_dimension", "number,dimensionsource", new QFilter[]{new QFilter("system", "=", systemId),
                new QFilter("dimensionsource", "in", new String[]{"psa_analysisperiod", "bos_org"})}, "")) {
            for (Row row : ds) {
                String source = row.getString("dimensionsource");
                if ("bos_org".equals(source)) {
                    org = row.getString("number");
                } else if ("psa_analysisperiod".equals(source)) {
                    period = row.getString("number");
                }
            }
        }
        return new Tuple<>(org, period);
    }
}
