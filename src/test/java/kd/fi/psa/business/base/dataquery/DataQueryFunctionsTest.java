/*
 * Runs the report row functions through the DataSet engine on rows built in memory and compares
 * the rows they emit. model seeds an analysis model whose measures carry known precisions. rows
 * wraps arrays in a DataSet, and collect copies a result back into arrays. reduce builds a group
 * function from the set's row meta and applies it. The cases cover precision rounding, rebuilding
 * a summary from its details, review negation and field retyping with its failure message.
 */
package kd.fi.psa.business.base.dataquery;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.dataquery.dto.FAFReviewSourceDTO;
import kd.fi.psa.business.base.dataquery.func.DataQueryDetailGroupFunction;
import kd.fi.psa.business.base.dataquery.func.FAFDataChangeFunction;
import kd.fi.psa.business.base.dataquery.func.FAFReportPrecisionFunction;
import kd.fi.psa.business.base.dataquery.func.ReviewSourceDetailGroupFunction;
import kd.fi.psa.business.base.dataquery.func.SummarySourceDetailGroupFunction;
import kd.fi.psa.common.base.exception.ReportDataException;
import kd.fi.psa.common.base.model.anamodel.AnalysisModelMeasure;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * The row functions of model data reports, run by the DataSet engine on rows made here.
 */
class DataQueryFunctionsTest {

    /** A model of a new system with the measures amount (2 places), qty (0 places), cost (4 places) and the calculated rate. */
    static DynamicObject model(String p) {
        DynamicObject sys = save("psa_anasystemsetting", "number", p + "S", "name", p);
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", p + "MD");
        model.set("analysis_system", sys.getPkValue());
        // Each entry is number, precision and measure type; only rate has type "2".
        Object[][] measures = {{"amount", 2, "1"}, {"qty", 0, "1"}, {"cost", 4, "1"}, {"rate", 2, "2"}};
        for (Object[] measure : measures) {
            DynamicObject dy = save("psa_measure", "number", measure[0], "name", measure[0], "system", sys.getPkValue(),
                    "precision", measure[1], "measuretype", measure[2]);
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure", dy.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[]{model});
        // Returns the model loaded again by its key rather than the object built here.
        return BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_analysismodel");
    }

    static DataSet rows(String[] names, DataType[] types, Object[]... rows) {
        // Field names and types form the row meta; each array is one row with values in that field
        // order.
        return Algo.create("test").createDataSet(new CollectionInput(new RowMeta(names, types), Arrays.asList(rows)));
    }

    static List<Object[]> collect(DataSet dataSet) {
        List<Object[]> result = new ArrayList<>();
        for (Row row : dataSet) {
            // Values are copied by position, so each array follows the data set's field order.
            Object[] values = new Object[dataSet.getRowMeta().getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            result.add(values);
        }
        return result;
    }

    static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    /**
     * Positions 0 to 5 are org, collectstatus, datastatus, amount, qty, cost; the row arrays below
     * follow them.
     */
    private static final String[] GROUP_FIELDS = {"org", "collectstatus", "datastatus", "amount", "qty", "cost"};
    private static final DataType[] GROUP_TYPES = {DataType.LongType, DataType.LongType, DataType.LongType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /**
     * The group function is made from a factory because it needs the row meta of the set it
     * reduces.
     */
    static List<Object[]> reduce(DataSet dataSet, java.util.function.Function<RowMeta, ReduceGroupFunctionWithCollector> func) {
        return collect(dataSet.reduceGroup(func.apply(dataSet.getRowMeta())));
    }

    @Test
    void precisionRoundsEachMeasureToItsScale() {
        DynamicObject model = model("P1");
        DataSet dataSet = rows(new String[]{"org", "amount", "qty"}, new DataType[]{DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType},
                new Object[]{1L, dec("1.235"), null});
        MapFunction func = new FAFReportPrecisionFunction(dataSet.getRowMeta(), (Long) model.getPkValue());
        Object[] row = collect(dataSet.map(func)).get(0);
        assertEquals(dec("1.24"), row[1]);
        assertEquals(dec("0"), row[2]);
    }

    @Test
    void detailGroupingRebuildsTheSummaryFromItsDetails() {
        AnalysisModelMeasure measure = new AnalysisModelMeasure(model("G1"));
        // The summary row has collectstatus 1 and a stale amount of 999; the detail rows have 0.
        Object[] summary = {1L, 1L, 0L, dec("999"), dec("1"), null};
        Object[] detail1 = {1L, 0L, 0L, dec("10"), dec("2"), null};
        Object[] detail2 = {1L, 0L, 0L, dec("20"), null, null};

        // Input order is detail, summary, detail; the output puts the rebuilt summary first:
        // amount 10+20=30, qty 2 (the null adds nothing), cost still null. The details follow
        // unchanged.
        List<Object[]> all = reduce(rows(GROUP_FIELDS, GROUP_TYPES, detail1, summary, detail2), meta -> new DataQueryDetailGroupFunction(meta, measure));
        assertEquals(3, all.size());
        assertArrayEquals(new Object[]{1L, 1L, 0L, dec("30"), dec("2"), null}, all.get(0));
        assertArrayEquals(detail1, all.get(1));

        // The summary-source function emits only the rebuilt summary, and a group with no detail
        // rows emits nothing.
        List<Object[]> onlySummary = reduce(rows(GROUP_FIELDS, GROUP_TYPES, detail1, summary, detail2), meta -> new SummarySourceDetailGroupFunction(meta, measure));
        assertEquals(1, onlySummary.size());
        assertEquals(dec("30"), onlySummary.get(0)[3]);
        assertTrue(reduce(rows(GROUP_FIELDS, GROUP_TYPES, summary), meta -> new SummarySourceDetailGroupFunction(meta, measure)).isEmpty());

        // Two summary rows in one group fail, with the cause's message naming more than one
        // summary.
        ReportDataException ex = assertThrows(ReportDataException.class, () -> reduce(rows(GROUP_FIELDS, GROUP_TYPES, summary, summary.clone(), detail1),
                meta -> new DataQueryDetailGroupFunction(meta, measure)));
        assertEquals("found more than one summary row", ex.getCause().getMessage());
    }

    @Test
    void reviewNegatesOffRowsAndKeepsOthersOnlyBesideThem() {
        AnalysisModelMeasure measure = new AnalysisModelMeasure(model("R1"));
        // The off row has datastatus 1 and the normal row 0.
        Object[] off = {1L, 0L, 1L, dec("5"), null, dec("1")};
        Object[] normal = {1L, 0L, 0L, dec("7"), dec("1"), dec("2")};
        FAFReviewSourceDTO dto = new FAFReviewSourceDTO();

        // The off row comes back negated (5 to -5, 1 to -1, the null qty stays null), then the
        // normal row unchanged.
        List<Object[]> both = reduce(rows(GROUP_FIELDS, GROUP_TYPES, off, normal), meta -> new ReviewSourceDetailGroupFunction(meta, measure, dto));
        assertEquals(2, both.size());
        assertArrayEquals(new Object[]{1L, 0L, 1L, dec("-5"), null, dec("-1")}, both.get(0));
        assertArrayEquals(normal, both.get(1));
        // A group with only normal rows, or only off rows, emits nothing.
        assertTrue(reduce(rows(GROUP_FIELDS, GROUP_TYPES, normal), meta -> new ReviewSourceDetailGroupFunction(meta, measure, dto)).isEmpty());
        assertTrue(reduce(rows(GROUP_FIELDS, GROUP_TYPES, off.clone()), meta -> new ReviewSourceDetailGroupFunction(meta, measure, dto)).isEmpty());
    }

    @Test
    void dataChangeRetypesFieldsAndReportsWhatFails() {
        Map<String, DataServiceTypeEnum> types = new HashMap<>();
        // n becomes INT, d DATETIME and s NUMBER.
        types.put("n", DataServiceTypeEnum.INT);
        types.put("d", DataServiceTypeEnum.DATETIME);
        types.put("s", DataServiceTypeEnum.NUMBER);
        Timestamp time = Timestamp.valueOf("2024-03-01 13:45:10");
        DataSet dataSet = rows(new String[]{"n", "d", "s"}, new DataType[]{DataType.StringType, DataType.TimestampType, DataType.StringType},
                new Object[]{"12", time, "x"});
        // "12" becomes the integer 12 and the timestamp passes through; "x" is no number, so it
        // becomes null.
        Object[] row = collect(dataSet.map(new FAFDataChangeFunction(dataSet.getRowMeta(), types))).get(0);
        assertEquals(12, row[0]);
        assertEquals(time, row[1]);
        assertNull(row[2]);

        Map<String, String> names = new HashMap<>();
        names.put("s", "金额");
        // Same fields and row as before, in a new data set for the strict run.
        DataSet again = rows(new String[]{"n", "d", "s"}, new DataType[]{DataType.StringType, DataType.TimestampType, DataType.StringType},
                new Object[]{"12", time, "x"});
        // With display names and the last flag true, the failed conversion of "x" throws instead,
        // and the message quotes the field's display name.
        KDBizException ex = assertThrows(KDBizException.class, () -> collect(again.map(new FAFDataChangeFunction(again.getRowMeta(), types, names, true))));
        assertTrue(ex.getMessage().contains("“金额”"), ex.getMessage());
    }
}
