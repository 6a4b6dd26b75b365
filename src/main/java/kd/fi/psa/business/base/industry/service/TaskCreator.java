/*
 * Builds one crawl task of type T for a company in an industry, for a report date, page,
 * analysis period and granularity.
 */
package kd.fi.psa.business.base.industry.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface TaskCreator<T> {
    T createTask(String fdate, DynamicObject company, DynamicObject industry, String industryNum,
                 String industryName, String name, DynamicObject currentPeriod, String granularity);
}
