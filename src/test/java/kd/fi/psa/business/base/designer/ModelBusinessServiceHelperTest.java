/*
 * Checks ModelBusinessServiceHelper against models and periods saved through the ORM. Models are
 * found by a form id, which is "psa_" plus the table number with an optional "_d" suffix. Models
 * without a table are left out of the system-wide filter. Period filters are built from a
 * dimension's type field and group, and the period that covers a date one month back is found.
 */
package kd.fi.psa.business.base.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.fas.IndexSeed;

class ModelBusinessServiceHelperTest {

    /**
     * A second model in the same analysis system has a blank table number. It must be missing from
     * getAllModelQFilter, which gives one hit. Unknown form ids, with or without the dyn prefix,
     * throw.
     */
    @Test
    void findsModelsByFormIdAndByTheirTables() {
        DynamicObject model = ModelSeed.model("s5");
        model.set("tablenumber", "dyns5");
        SaveServiceHelper.save(new DynamicObject[]{model});
        DynamicObject withoutTable = ModelSeed.model("s5b");
        // Moves the second model into the first model's analysis system, so the filter on that
        // system has to skip it by its blank table number.
        withoutTable.set("analysis_system", model.get("analysis_system_id"));
        withoutTable.set("tablenumber", " ");
        SaveServiceHelper.save(new DynamicObject[]{withoutTable});

        assertEquals(model.getPkValue(), ModelBusinessServiceHelper.queryModelIdByFormId("psa_dyns5"));
        assertEquals(model.getPkValue(), ModelBusinessServiceHelper.queryModelIdByFormId("psa_dyns5_d"));
        assertThrows(KDBizException.class, () -> ModelBusinessServiceHelper.queryModelIdByFormId("psa_dynnone"));
        assertThrows(KDBizException.class, () -> ModelBusinessServiceHelper.queryModelIdByFormId("psa_abc"));

        DynamicObject[] models = BusinessDataServiceHelper.load("psa_analysismodel", "id",
                new QFilter[]{ModelBusinessServiceHelper.getAllModelQFilter(model.get("analysis_system_id"))});
        assertEquals(1, models.length);
        assertEquals(model.getPkValue(), models[0].getPkValue());
    }

    @Test
    void limitsPeriodsByTypeAndFindsLastMonthsPeriod() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // 86400000 ms is one day, so each period runs from 20 days before to 20 days after the
        // same date last month.
        Date begin = new Date(lastMonth.getTimeInMillis() - 86400000L * 20), end = new Date(lastMonth.getTimeInMillis() + 86400000L * 20);
        DynamicObject wanted = IndexSeed.save("bd_period", "number", "s5p1", "name", "p1", "periodtype", 55L, "isadjustperiod", false, "begindate", begin, "enddate", end);
        IndexSeed.save("bd_period", "number", "s5p2", "name", "p2", "periodtype", 56L, "isadjustperiod", false, "begindate", begin, "enddate", end);
        IndexSeed.save("bd_period", "number", "s5p3", "name", "p3", "periodtype", 55L, "isadjustperiod", true, "begindate", begin, "enddate", end);

        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("psa_dimension");
        dimension.set("dimensiontype", "1");
        dimension.set("dimensionsource", "bd_period");
        dimension.set("typefield", "periodtype");
        dimension.set("group_id", 55L);
        // Of the three periods, only s5p1 has type 55 and is not an adjusting period. s5p2 has
        // type 56, and s5p3 is an adjusting period.
        QFilter filter = ModelBusinessServiceHelper.getQFilterByDimension(dimension);
        assertEquals(1, QueryServiceHelper.query("bd_period", "id", new QFilter[]{filter, new QFilter("number", "like", "s5p%")}).size());
        assertEquals(wanted.getPkValue(), ModelBusinessServiceHelper.getNowPrePeriodId("bd_period", filter));

        DynamicObject text = BusinessDataServiceHelper.newDynamicObject("psa_dimension");
        text.set("dimensiontype", "4");
        // A dimension of type "4" gets no filter, and bos_org with no filter gives no period id.
        assertNull(ModelBusinessServiceHelper.getQFilterByDimension(text));
        assertNull(ModelBusinessServiceHelper.getNowPrePeriodId("bos_org", null));
    }
}
