/*
 * A post-sync hook that acts only in the summary step and only for date-type extractions. For each
 * record, it fills summary_org with the current_period total of the record's org and of its
 * subordinate orgs that have rows in the same business type. For each requested org, it queries
 * all records of that org's subordinates, groups them by bisitranstype and sums current_period per
 * org. It then adds those sums over each record's subordinate set and writes the totals back by
 * loading and updating the records.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.extend.IAfterAnalysisData;
import kd.fi.psa.common.base.dto.DataExtractingDTO;
import kd.fi.psa.common.base.enums.TimeTypeEnum;
import kd.fi.psa.common.constant.AnlsConstants;

public class AccRecPayAfterAnalysisDataImpl implements IAfterAnalysisData {

    @Override
    public void detailDataProcess(DataSyncModel model, DataExtractingDTO dataExtDTO) {

    }

    @Override
    public void sumDataProcess(DataSyncModel model, DataExtractingDTO dataExtDTO) {
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(dataExtDTO.getTimeType());
        // For any other time type the data is left untouched.
        if (timeTypeEnum==TimeTypeEnum.DATE) {
            Set<Long> orgIdSet = dataExtDTO.getOrgIdSet();
            // Caches subordinate lists by org id; it is seeded with the requested orgs and reused
            // for record orgs below, so each hierarchy is fetched at most once per call.
            Map<Long, List<Long>> orgSubOrgMap = new HashMap<>(16);
            for (Long orgId : orgIdSet) {
                List<Long> orgs = OrgUnitServiceHelper.getAllSubordinateOrgs(AnlsConstants.VIEW_ID, Collections.singletonList(orgId), true);
                orgSubOrgMap.put(orgId,orgs);
                if (!orgs.isEmpty()) {
                    QFilter qFilter = new QFilter(model.getOrgNumber(), "in", orgs);
                    List<String> fields = new ArrayList<>(10);
                    List<String> allDimensionFields = model.getAllDimensionFields();
                    List<String> allMeasures = model.getAllMeasures();
                    fields.addAll(allDimensionFields);
                    fields.addAll(allMeasures);
                    // The id is queried so the totals can later be written back to the matching
                    // stored records.
                    fields.add("id");

                    DynamicObjectCollection query = QueryServiceHelper.query(model.getEntitynumber(),
                            String.join(",", fields), qFilter.toArray());

                    if (query.isEmpty()) {
                        continue;
                    }

                    // Holds the orgs that actually have rows; intersecting each subordinate list
                    // with this set drops orgs that have no data.
                    Set<Long> allOrg = query.stream().map(v -> v.getLong(model.getOrgNumber())).collect(Collectors.toSet());
                    Map<Long, BigDecimal> map = new HashMap<>(16);
                    Map<String, List<DynamicObject>> collect = query.stream().collect(Collectors.groupingBy(v -> v.getString("bisitranstype")));
                    // 按业务类型分组，汇总每条记录所属组织及其下级组织的本期金额
                    collect.forEach((type, list) -> {
                        Map<Long, Set<Long>> idSubOrgMap = new HashMap<>(16);
                        // This map is rebuilt for each business type, so one type's amounts never
                        // flow into another type's totals; a null current_period counts as zero.
                        Map<Long, BigDecimal> orgValueMap = new HashMap<>(16);
                        for (DynamicObject v : list) {
                            BigDecimal currentPeriod = v.getBigDecimal("current_period");
                            if (currentPeriod == null) {
                                currentPeriod = BigDecimal.ZERO;
                            }
                            long id = v.getLong("id");
                            long org = v.getLong(model.getOrgNumber());
                            List<Long> subOrg = orgSubOrgMap.computeIfAbsent(org,k -> OrgUnitServiceHelper.getAllSubordinateOrgs(AnlsConstants.VIEW_ID, Collections.singletonList(k), true));
                            Set<Long> subOrgRetain = new HashSet<>(subOrg);
                            subOrgRetain.retainAll(allOrg);
                            idSubOrgMap.put(id,subOrgRetain);
                            orgValueMap.merge(org,currentPeriod,BigDecimal::add);
                        }
                        // Every record of the same org gets the same total. For example, say A's
                        // list holds A and B and B's list holds only B, and type T has A rows of
                        // 100 and 20 and a B row of 30. Each A row then gets 150 and the B row
                        // gets 30.
                        idSubOrgMap.forEach((id,l)-> {
                            BigDecimal sum = BigDecimal.ZERO;
                            for (Long s : l) {
                                BigDecimal sub = orgValueMap.get(s);
                                if (sub != null) {
                                    sum = sum.add(sub);
                                }
                            }
                            map.put(id, sum);
                        });
                    });

                    // The records are reloaded by id with just summary_org and then saved. One id
                    // map is shared across types, and ids never collide in it because each record
                    // falls into exactly one type group.
                    DynamicObject[] load = BusinessDataServiceHelper.load(model.getEntitynumber(), "summary_org", new QFilter[]{new QFilter("id", "in", map.keySet())});
                    for (DynamicObject dynamicObject : load) {
                        dynamicObject.set("summary_org", map.get(dynamicObject.getLong("id")));
                    }
                    SaveServiceHelper.update(load);
                }
            }
        }
    }
}
