/*
 * One extraction of a sync schema of a model: the schema, the orgs and periods (or the date range)
 * it covers, and the source fields it must select. The source type and the BCM sync type come from
 * the schema's data source.
 */
package kd.fi.psa.business.base.datasync;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncTransfer;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;

public class FAFDataSyncDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject scheme;
    private final Set<Long> orgIdSet = new LinkedHashSet<>();
    private final Set<Long> periodIdSet = new LinkedHashSet<>();
    private final String timeType;
    private final Date startDate;
    private final Date endDate;
    private final Set<String> selectFieldSet = new LinkedHashSet<>();

    /**
     * Periods may come as ids or as their text (a mapping relationship's source values).
     */
    public FAFDataSyncDTO(DynamicObject model, DynamicObject scheme, Long[] orgs, Object[] periods,
                          String timeType, Date startDate, Date endDate) {
        this.scheme = scheme;
        for (Long org : orgs) {
            orgIdSet.add(org);
        }
        for (Object period : periods) {
            if (period != null) {
                periodIdSet.add(Long.valueOf(String.valueOf(period)));
            }
        }
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public DataSourceTypeEnum getEntityType() {
        return DataSourceTypeEnum.getEnum(scheme.getDynamicObject("datasource").getString("datasource_type"));
    }

    public boolean getSyncType() {
        return scheme.getDynamicObject("datasource").getBoolean("synctype");
    }

    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void appendSelectFields(List<DataSyncTransfer> transfers) {
        for (DataSyncTransfer transfer : transfers) {
            if (StringUtils.isNotEmpty(transfer.getSourceFieldName())) {
                selectFieldSet.add(transfer.getSourceFieldName());
            }
        }
    }

    public Set<String> getSelectFieldSet() {
        return selectFieldSet;
    }
}
