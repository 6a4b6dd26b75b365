/*
 * Holds the inputs of a summary-level data query: the model, display and range options, the report
 * filter, the organization and period dimensions, the summary entity number and extra QFilters.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.common.base.enums.DataRangeEnum;
import kd.fi.psa.common.base.model.anasystem.Dimension;

public class FAFDataQuerySummaryDTO {
    private long modelId;
    private boolean showNumber;
    private String dataRange;
    private FilterInfo filterInfo;
    private Dimension orgDim;
    private Dimension periodDim;
    private String summaryEntityNum;
    /**
     * Extra query conditions kept as a list. The field is null until setCustomFilter is called,
     * though the getter hides that.
     */
    private List<QFilter> customFilter;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        // A null or empty dataRange reads as the code of DataRangeEnum.ALL.
        if(StringUtils.isEmpty(dataRange)){
            return DataRangeEnum.ALL.getCode();
        }
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public Dimension getOrgDim() {
        return orgDim;
    }

    public void setOrgDim(Dimension orgDim) {
        this.orgDim = orgDim;
    }

    public Dimension getPeriodDim() {
        return periodDim;
    }

    public void setPeriodDim(Dimension periodDim) {
        this.periodDim = periodDim;
    }

    public String getSummaryEntityNum() {
        return summaryEntityNum;
    }

    public void setSummaryEntityNum(String summaryEntityNum) {
        this.summaryEntityNum = summaryEntityNum;
    }

    public List<QFilter> getCustomFilter() {
        // An unset list reads as Collections.emptyList(), which is immutable. Callers can iterate
        // it, but adding to the returned list throws UnsupportedOperationException unless a list
        // was set first.
        if(customFilter == null){
            return Collections.emptyList();
        }
        return customFilter;
    }

    public void setCustomFilter(List<QFilter> customFilter) {
        this.customFilter = customFilter;
    }
}
