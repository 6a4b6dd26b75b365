/*
 * Tests the column descriptions (dataindex entries of key, name, type and a flag) and the rows
 * that a data service returns for three data sources: "0" over an analysis model, "2" over an
 * index model and "1" over a single index. dataService builds an unsaved psa_dataservice from
 * field and filter specs. Each test then sets the model or index on it, saves it, and queries it
 * by id with a parameter map. The parameters fill the filters whose value source matches their
 * key, such as bos_org or psa_analysisperiod.
 */
package kd.fi.psa.business.helper.dataservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.anls.ModelSeed;
import kd.fi.psa.business.base.fas.IndexSeed;
import kd.fi.psa.business.helper.anls.AnlsDataServiceHelper;
import kd.fi.psa.common.data.TdaDesignData;
import kd.fi.psa.common.enums.DateRangeEnum;

/**
 * The rows and column descriptions of a data service, over an analysis model and over an
 * index model.
 */
class DataServiceQueryHelperTest {

    /**
     * Each vararg is an Object[]. A spec of three items becomes a filter {dimension, comparetype,
     * valueids_tag}. Any other length is read as a field {fieldnumber, fieldname, fieldtype,
     * aggregate, isgroup}, so a field spec shorter than five items throws
     * ArrayIndexOutOfBoundsException.
     */
    static DynamicObject dataService(String source, Object... fieldAndFilter) {
        DynamicObject service = BusinessDataServiceHelper.newDynamicObject("psa_dataservice");
        service.set("number", "DS" + source);
        service.set("name", "DS" + source);
        service.set("datasource", source);
        for (int i = 0; i < fieldAndFilter.length; i++) {
            Object[] spec = (Object[]) fieldAndFilter[i];
            if (spec.length == 3) {
                DynamicObject filter = service.getDynamicObjectCollection("entry_filter").addNew();
                filter.set("dimension", spec[0]);
                filter.set("comparetype", spec[1]);
                filter.set("valueids_tag", spec[2]);
            } else {
                DynamicObject field = service.getDynamicObjectCollection("entry_field").addNew();
                field.set("fieldnumber", spec[0]);
                field.set("fieldname", spec[1]);
                field.set("fieldtype", spec[2]);
                field.set("aggregate", spec[3]);
                field.set("isgroup", spec[4]);
            }
        }
        return service;
    }

    /**
     * Saves the dimension under ModelSeed.system; both callers run ModelSeed.models() before this.
     */
    static long dimension(String number) {
        return AnlsSeed.save("psa_dimension", "number", number, "name", number, "system", ModelSeed.system);
    }

    @Test
    void analysisModelRowsGroupedAndFilteredByTheOrgParameter() {
        ModelSeed.models();
        // The org field gives no type; the balance field is numeric with aggregate "0". The
        // filter's value source is bos_org, which is the key the parameter map below uses.
        DynamicObject service = dataService("0",
                new Object[]{"org", "组织", "", "", true},
                new Object[]{"current_period", "余额", "number", "0", false},
                new Object[]{dimension("org"), "A", "bos_org"});
        service.set("analysismodel", BusinessDataServiceHelper.loadSingle("psa_analysismodel", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("number", "=", "trans_analysis")}));
        SaveServiceHelper.save(new DynamicObject[]{service});
        Map<String, Object> params = new HashMap<>();
        params.put("bos_org", String.valueOf(AnlsSeed.childA));
        // The bos_org parameter restricts the result to childA, which leaves a single row with a
        // balance of 150.
        TdaDesignData data = DataServiceQueryHelper.getDataServiceData((Long) service.getPkValue(), params);
        // The org field, saved with an empty type, comes back typed "string"; the fourth item is
        // false for both columns.
        assertEquals(Arrays.asList("org", "组织", "string", false), Arrays.asList(data.getDataindex().get(0)));
        assertEquals(Arrays.asList("current_period", "余额", "number", false), Arrays.asList(data.getDataindex().get(1)));
        assertEquals(1, data.getRows().size());
        assertEquals(AnlsSeed.childA, ((Number) data.getRows().get(0)[0]).longValue());
        assertEquals(0, new BigDecimal("150").compareTo(new BigDecimal(data.getRows().get(0)[1].toString())));
    }

    @Test
    void indexModelRowsOfTheLastSixMonthsInTheAmountUnit() {
        ModelSeed.models();
        // Periods June 2023, May 2023 and May 2022. Only June is passed in, and the six-month
        // range reaches back to May 2023 but not May 2022. Only May 2023 and May 2022 carry view
        // rows, so one row is expected.
        long june = AnlsSeed.save("psa_analysisperiod", "number", "FY2023.M06", "name", "2023-06", "ymonth", 202306);
        long may = AnlsSeed.save("psa_analysisperiod", "number", "FY2023.M05", "name", "2023-05", "ymonth", 202305);
        long old = AnlsSeed.save("psa_analysisperiod", "number", "FY2022.M05", "name", "2022-05", "ymonth", 202205);
        long money = AnlsSeed.save("psa_fasindex", "number", "REV3", "name", "收入", "unitcategory", "1", "valuecategory", "0");
        DynamicObject indexModel = BusinessDataServiceHelper.newDynamicObject("psa_indexmodel");
        indexModel.set("number", "IMDS");
        indexModel.set("name", "IMDS");
        indexModel.set("tablenumberview", "psa_test_idxview");
        indexModel.getDynamicObjectCollection("indexentry").addNew().set("index", money);
        SaveServiceHelper.save(new DynamicObject[]{indexModel});
        AnlsSeed.save("psa_test_idxview", "org", AnlsSeed.childB, "period", may, "index_pk", money, "index_valuetype", "00", "index_value", new BigDecimal("1234"));
        AnlsSeed.save("psa_test_idxview", "org", AnlsSeed.childB, "period", old, "index_pk", money, "index_valuetype", "00", "index_value", new BigDecimal("99"));
        DynamicObject service = dataService("2",
                new Object[]{"index_pk", "指标", "", "", false},
                new Object[]{"index_valuetype", "值类型", "", "", false},
                new Object[]{"index_value", "值", "number", "", false},
                new Object[]{dimension("period"), "A", "psa_analysisperiod"},
                new Object[]{dimension("org"), "A", "bos_org"});
        service.set("indexmodel", indexModel);
        SaveServiceHelper.save(new DynamicObject[]{service});
        Map<String, Object> params = new HashMap<>();
        // The period parameter is a bracketed id list; the org parameter is a plain id string.
        params.put("psa_analysisperiod", "[" + june + "]");
        params.put("bos_org", String.valueOf(AnlsSeed.childB));
        // Values are divided by the amount unit: 1234 / 100 = 12.34.
        params.put("amountunit", "100");
        // Uses AnlsDataServiceHelper directly, passing the date range and a null last argument,
        // instead of DataServiceQueryHelper.
        TdaDesignData data = AnlsDataServiceHelper.getDataServiceData(params,
                BusinessDataServiceHelper.loadSingle(service.getPkValue(), "psa_dataservice"), DateRangeEnum.SIXMONTH, null);
        assertEquals(1, data.getRows().size());
        // The index column shows the index's name, not its id.
        assertEquals("收入", data.getRows().get(0)[0]);
        // BigDecimal.equals also checks scale, so the value must come back as 12.34 with two
        // decimals.
        assertEquals(new BigDecimal("12.34"), data.getRows().get(0)[2]);
    }

    @Test
    void indexValuesWithTheirColumns() {
        // org1 has two rows in January 2098 (10 and 5) and org2 has one (7). The index sums them,
        // and the filters below select org1 and that month only, so the expected value is 15.
        long org1 = (Long) IndexSeed.save("bos_org", "number", "ds1o1", "name", "Org 1").getPkValue();
        long org2 = (Long) IndexSeed.save("bos_org", "number", "ds1o2", "name", "Org 2").getPkValue();
        long jan = IndexSeed.month(2098, 1);
        Map<String, Object> seed = IndexSeed.model("ds1", new Object[][]{{org1, jan, 10}, {org1, jan, 5}, {org2, jan, 7}});
        long index = IndexSeed.index(seed, "ds1A", "sum");
        DynamicObject service = dataService("1",
                new Object[]{"orgds1", "组织", "", "", false},
                new Object[]{"periodds1", "期间", "", "", false},
                new Object[]{seed.get("org"), "0", "," + org1},
                new Object[]{seed.get("period"), "0", "," + jan});
        service.set("fasindex", index);
        service.set("comparisontypes", "00");
        SaveServiceHelper.save(new DynamicObject[]{service});
        TdaDesignData data = DataServiceQueryHelper.getDataServiceData((Long) service.getPkValue(), new HashMap<>());
        Map<Object, Object[]> columns = new HashMap<>();
        for (Object[] column : data.getDataindex()) {
            columns.put(column[0], column);
        }
        // The index column's key is the index number with a leading underscore, and it is typed
        // "number".
        assertEquals("number", columns.get("_ds1A")[2]);
        assertEquals("string", columns.get("orgds1")[2]);
        assertEquals(1, data.getRows().size());
        Object[] row = data.getRows().get(0);
        List<Object> values = Arrays.asList(row);
        // Cells are found by column key through indexOf, since this test asserts no column order.
        assertEquals(org1, ((Number) values.get(indexOf(data, "orgds1"))).longValue());
        assertEquals(0, new BigDecimal("15").compareTo(new BigDecimal(values.get(indexOf(data, "_ds1A")).toString())));
    }

    /**
     * Linear search over the column keys. It returns −1 when the key is absent, which makes the
     * caller's values.get throw rather than read a wrong cell.
     */
    static int indexOf(TdaDesignData data, String key) {
        for (int i = 0; i < data.getDataindex().size(); i++) {
            if (key.equals(data.getDataindex().get(i)[0])) {
                return i;
            }
        }
        return -1;
    }
}
