/*
 * Carries the filter options handed to each extraction service: an optional start date and a
 * full-extraction flag that defaults to true.
 */
package kd.fi.psa.business.contract.extract;

import java.util.Date;

/**
 * 抽取传参模型
 */
public class ConcExtractParam {
    /** 执行开始日期（过滤条件）*/

    private Date beginDate;
    /** 是否全量*/
    private boolean isUpdateAll=true;

    public Date getBeginDate() {
        return beginDate;
    }

    /**
     * Setters return this so calls can be chained, for example new
     * ConcExtractParam().setBeginDate(d).setUpdateAll(false).
     */
    public ConcExtractParam setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public boolean isUpdateAll() {
        return isUpdateAll;
    }

    public ConcExtractParam setUpdateAll(boolean updateAll) {
        isUpdateAll = updateAll;
        return this;
    }

    @Override
    public String toString() {
        return "ConcExtractParam{" +
                "beginDate=" + beginDate +
                ", isUpdateAll=" + isUpdateAll +
                '}';
    }
}
