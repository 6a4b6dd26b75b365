/*
 * Picks an industry-mapping record by year. It loads every psa_industrymapping record from the
 * cache with no filter, asking for createtime in descending order. It then returns the first
 * record, in the map's iteration order, whose creation year is at most queryYear (the mapping in
 * force that year), or null if none qualifies.
 */
package kd.fi.psa.business.supervise;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SupervisedNumQueryHelper {

    public static DynamicObject queryIndustryMapping(Integer queryYear) {
        DynamicObject dbIndustry = null;
        QFilter[] qFilters = new QFilter[]{};
        Map<Object, DynamicObject> industryMappings =
                BusinessDataServiceHelper.loadFromCache("psa_industrymapping",
                        "id,sourcedimension,targetdimension,createtime", qFilters, "createtime desc");
        for (DynamicObject industryMapping : industryMappings.values()) {
            Date createtime = industryMapping.getDate("createtime");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(createtime);
            int dbYear = calendar.get(Calendar.YEAR);
            // queryYear is unboxed here, so null throws NullPointerException. For example,
            // queryYear 2023 with records created in 2025 and 2022, met in that order, returns the
            // 2022 record.
            if (dbYear <= queryYear) {
                dbIndustry = industryMapping;
                break;
            }
        }
        return dbIndustry;
    }
}
