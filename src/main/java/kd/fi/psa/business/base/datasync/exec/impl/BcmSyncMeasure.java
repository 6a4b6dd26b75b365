/*
 * Represents one measure whose data comes from BCM and is identified by one fixed member per BCM
 * dimension. The constructor reads the measure's mapping entries and turns each into a
 * single-value filter. The schema later merges these filters into API requests and uses
 * getMembersMap as the key that tells which measure a fetched member combination belongs to.
 */
package kd.fi.psa.business.base.datasync.exec.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.datasync.exec.data.DataSync;
import kd.fi.psa.business.base.datasync.exec.input.bcm.BcmApiFilter;

public class BcmSyncMeasure extends DataSync {

    private static final long serialVersionUID = -8814427511421570104L;

    /**
     * Insertion-ordered, so the filters keep the row order of the mapping query. Whether repeated
     * rows collapse depends on BcmApiFilter's equals.
     */
    private final Set<BcmApiFilter> filters = new LinkedHashSet<>();

    public BcmSyncMeasure(DynamicObject dynamic) {
        super(dynamic);
        // One query runs per measure at construction time, so a schema with many measures issues
        // that many queries while it is being built.
        QFilter qfilter = new QFilter("measure", "=", dynamic.getPkValue());
        try (
            DataSet dataSet = ORM.create().queryDataSet("BcmSyncMeasure_new", "psa_cmmeasuremapping",
                "measure,entryentity.cmdimnumber,entryentity.membernumber", qfilter.toArray())) {
            for(Row row : dataSet) {
                String bcmDimesionnumber = row.getString("entryentity.cmdimnumber");
                String bcmMembernumber = row.getString("entryentity.membernumber");
                // 成员提取筛选条件：每个bcm维度只选择一个成员
                BcmApiFilter bcmApiFilter = new BcmApiFilter(bcmDimesionnumber, "10");
                bcmApiFilter.getVal().add(bcmMembernumber);
                filters.add(bcmApiFilter);
            }
        }
    }

    public Set<BcmApiFilter> getFilters() {
        return filters;
    }

    public List<String> getBcmDimensionNumbers() {
        return filters.stream().map(BcmApiFilter::getDim).collect(Collectors.toList());
    }

    /**
     * Maps each BCM dimension number to its single member. For example, filters Account=[A1] and
     * Audit=[X] give {Account=A1, Audit=X}.
     */
    public Map<String, String> getMembersMap() {
        return filters.stream().collect(Collectors.toMap(new Function<BcmApiFilter, String>() {
            @Override
            public String apply(BcmApiFilter bcmApiFilter) {
                return bcmApiFilter.getDim();
            }
        }, new Function<BcmApiFilter, String>() {
            @Override
            public String apply(BcmApiFilter bcmApiFilter) {
                List<String> val = bcmApiFilter.getVal();
                if(val.size() == 1) {
                    return val.get(0);
                } else {
                    // bcm 端还不允许对应源端每个维度字段对应多个成员，报错
                    return null;
                }
            }
        }));
    }

}
