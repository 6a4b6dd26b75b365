/*
 * Holds the parameters for opening a data query review form: system and model ids, organization,
 * period, date range and account selections, plus serialized filter state and an auto-search flag.
 * Most setters return this, so values can be chained after either constructor.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.util.Date;
import java.util.List;

public class FAFDataQueryReviewFormPluginDTO {

    private Long systemId;

    private Long modelId;

    private List<Long> orgIds;

    private Long periodId;

    /**
     * startDate and endDate are stored as given; nothing here checks that the start comes before
     * the end.
     */
    private Date startDate;

    private Date endDate;

    private List<Long> accountIds;

    // 视图数据

    private String originFilterJson;

    private String filterGridColumn;

    /**
     * Stays false under both constructors unless setAutoSearch is called.
     */
    private boolean autoSearch;

    //明细filter
    private String dataServiceFilterJson;

    public FAFDataQueryReviewFormPluginDTO() {
    }

    /**
     * Sets only the system and model ids; every other field starts as null, or false for
     * autoSearch.
     */
    public FAFDataQueryReviewFormPluginDTO(Long systemId, Long modelId) {
        this.systemId = systemId;
        this.modelId = modelId;
    }

    public Long getSystemId() {
        return systemId;
    }

    /**
     * Returns this so calls can be chained, for example new
     * FAFDataQueryReviewFormPluginDTO().setSystemId(s).setModelId(m).
     */
    public FAFDataQueryReviewFormPluginDTO setSystemId(Long systemId) {
        this.systemId = systemId;
        return this;
    }


    public Long getModelId() {
        return modelId;
    }

    public FAFDataQueryReviewFormPluginDTO setModelId(Long modelId) {
        this.modelId = modelId;
        return this;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public FAFDataQueryReviewFormPluginDTO setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public FAFDataQueryReviewFormPluginDTO setPeriodId(Long periodId) {
        this.periodId = periodId;
        return this;
    }

    public Date getStartDate() {
        return startDate;
    }

    public FAFDataQueryReviewFormPluginDTO setStartDate(Date startDate) {
        this.startDate = startDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public FAFDataQueryReviewFormPluginDTO setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public FAFDataQueryReviewFormPluginDTO setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
        return this;
    }

    public String getOriginFilterJson() {
        return originFilterJson;
    }

    public FAFDataQueryReviewFormPluginDTO setOriginFilterJson(String originFilterJson) {
        this.originFilterJson = originFilterJson;
        return this;
    }

    public String getFilterGridColumn() {
        return filterGridColumn;
    }

    public FAFDataQueryReviewFormPluginDTO setFilterGridColumn(String filterGridColumn) {
        this.filterGridColumn = filterGridColumn;
        return this;
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public FAFDataQueryReviewFormPluginDTO setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
        return this;
    }

	public String getDataServiceFilterJson() {
		return dataServiceFilterJson;
	}

	/**
	 * Unlike the other setters, this one returns void, so it cannot sit inside a chain and must be
	 * called as a separate statement.
	 */
	public void setDataServiceFilterJson(String dataServiceFilterJson) {
		this.dataServiceFilterJson = dataServiceFilterJson;
	}
}
