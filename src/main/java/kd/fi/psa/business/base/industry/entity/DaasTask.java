/*
 * A crawl task for one listed company: the report date and granularity (Q quarterly, Y yearly),
 * the page to run and the paging, the start time, the industry and company records with the
 * company's stock code, and the analysis period the results belong to.
 */
package kd.fi.psa.business.base.industry.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class DaasTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private String granularity;
    private String fdreport;
    private String runPage;
    private String stockCode;
    private int pageIndex;
    private int limit;
    private Date startTime;
    private DynamicObject industry;
    private DynamicObject company;
    private DynamicObject currentPeriod;

    public String getGranularity() {
        return granularity;
    }

    public void setGranularity(String granularity) {
        this.granularity = granularity;
    }

    public String getFdreport() {
        return fdreport;
    }

    public void setFdreport(String fdreport) {
        this.fdreport = fdreport;
    }

    public String getRunPage() {
        return runPage;
    }

    public void setRunPage(String runPage) {
        this.runPage = runPage;
    }

    public String getStockCode() {
        return stockCode;
    }

    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public DynamicObject getIndustry() {
        return industry;
    }

    public void setIndustry(DynamicObject industry) {
        this.industry = industry;
    }

    public DynamicObject getCompany() {
        return company;
    }

    public void setCompany(DynamicObject company) {
        this.company = company;
    }

    public DynamicObject getCurrentPeriod() {
        return currentPeriod;
    }

    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriod = currentPeriod;
    }
}
