/*
 * Drives the trans_analysis receivable handlers the way chart and report plug-ins use them. It
 * covers the filter map built from show parameters, the aging report and charts, overdue figures,
 * and the hyperlink drill-down. chartParams passes the org as bracketed list text, the end date as
 * text and unit 1. The figures agree across tests: 180 overdue out of 200, with customer amounts
 * of 130 and 50 that add up to 180.
 */
package kd.fi.psa.business.anls.strategy.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.compare;
import static kd.fi.psa.business.anls.strategy.report.HandlerRuns.reportRows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.anls.ModelSeed;

/**
 * Receivables of the trans_analysis model through the handlers a chart or report plug-in gets.
 */
class ReceivableHandlersTest {
    /**
     * Local midnight on 2024-06-30, which equals what the handler parses from the text end date.
     */
    static final java.util.Date END = new java.util.Date(java.sql.Date.valueOf("2024-06-30").getTime());

    @BeforeAll
    static void seed() {
        ModelSeed.models();
    }

    static Map<String, Object> chartParams() {
        Map<String, Object> params = new HashMap<>();
        // The org travels as a bracketed list holding one id.
        params.put("bos_org", "[" + AnlsSeed.root + "]");
        params.put("enddate", "2024-06-30 00:00:00");
        params.put("amountunit", "1");
        return params;
    }

    static List<Object[]> chart(String type) {
        return DataHandlerStrategy.getStrategy(type).buildData(new ArrayList<>(), chartParams());
    }

    @Test
    void agingBandsPerOrgWithTheParentHoldingItsChildren() {
        IDataStrategy handler = DataHandlerStrategy.getStrategy("receivable_aging_distribution");
        ReportShowParameter show = new ReportShowParameter();
        show.setCustomParam("org", "[" + AnlsSeed.root + "]");
        show.setCustomParam("enddate", "2024-06-30 00:00:00");
        // Turns the custom parameters into filter values: the bracketed org becomes the root id,
        // the date text becomes a Date, and the type is added.
        Map<String, Object> filters = handler.getFilterControlMap(show);
        assertEquals(AnlsSeed.root, filters.get("org"));
        assertEquals(END, filters.get("enddate"));
        assertEquals("receivable_aging_distribution", filters.get("type"));
        Map<String, Row> byOrg = reportRows("receivable_aging_distribution", "list_org", "enddate", END, "amountunit", "1");
        Row root = byOrg.get(String.valueOf(AnlsSeed.root));
        // 100 + 50 + 30 = 180 across the three bands.
        assertEquals(0, compare("180", root.get("totalamount")));
        assertEquals(0, compare("100", root.get("amount1")));
        assertEquals(0, compare("50", root.get("amount2")));
        assertEquals(0, compare("30", root.get("amount3")));
        // the parent's shares are its own sums over its own total, as its children's are
        assertEquals(0, compare("0.5556", root.get("ratio1")));
        // 100 / 180 = 0.5556 and 50 / 180 = 0.2778, to four places; child B's ratio3 of 1 means
        // all of its amount falls in band 3.
        assertEquals(0, compare("0.2778", root.get("ratio2")));
        assertEquals(0, compare("1", byOrg.get(String.valueOf(AnlsSeed.childB)).get("ratio3")));
        // A child's pid is the root id as text.
        assertEquals(String.valueOf(AnlsSeed.root), byOrg.get(String.valueOf(AnlsSeed.childA)).getString("pid"));

        List<Object[]> rows = chart("receivable_aging_distribution");
        // Each chart row is band label, amount, percent: 100 / 180 × 100 = 55.56.
        assertEquals("180天以内", rows.get(0)[0]);
        assertEquals(0, compare("100", rows.get(0)[1]));
        assertEquals(0, compare("55.56", rows.get(0)[2]));
        assertEquals(0, compare("30", rows.get(2)[1]));
    }

    @Test
    void balanceBasicsOverdueRankingAndOverduePerCustomer() {
        Object[] basics = chart("receivable_amt_base").get(0);
        // total 200, overdue 180, due within a month 20
        assertEquals(0, compare("200", basics[1]));
        assertEquals(0, compare("180", basics[2]));
        assertEquals(0, compare("0.9", basics[3]));
        assertEquals(0, compare("20", basics[4]));
        // the rate is taken before the amounts are shown in ten thousands
        Map<String, Object> inTenThousands = chartParams();
        inTenThousands.put("amountunit", "10000");
        assertEquals(0, compare("0.9", DataHandlerStrategy.getStrategy("receivable_amt_base").buildData(new ArrayList<>(), inTenThousands).get(0)[3]));

        List<Object[]> ranking = chart("receivable_overdue_raterank");
        // OrgA comes first with 100; OrgB follows with 60 in column 1 and 30 in column 2.
        assertEquals("OrgA", ranking.get(0)[0]);
        assertEquals(0, compare("100", ranking.get(0)[1]));
        assertEquals("OrgB", ranking.get(1)[0]);
        assertEquals(0, compare("60", ranking.get(1)[1]));
        assertEquals(0, compare("30", ranking.get(1)[2]));

        List<Object[]> customers = chart("overdue_suppliers_receivable");
        // Customers come in descending order, 130 and then 50, which add up to the 180 overdue.
        assertArrayEquals(new Object[]{"Customer1", "Customer2"}, new Object[]{customers.get(0)[0], customers.get(1)[0]});
        assertEquals(0, compare("130", customers.get(0)[1]));
        assertEquals(0, compare("50", customers.get(1)[1]));
    }

    @Test
    void clickOnAnAmountOpensTheModelDataOfTheRowsOrg() {
        IDataStrategy handler = DataHandlerStrategy.getStrategy("receivable_aging_distribution");
        DynamicObjectType rowType = new DynamicObjectType("grid");
        rowType.registerSimpleProperty("list_org", Object.class);
        // A grid row holding child A's org record, as the report grid would pass it to a click.
        DynamicObject row = new DynamicObject(rowType);
        row.set("list_org", BusinessDataServiceHelper.loadSingle(AnlsSeed.childA, "bos_org"));
        Map<String, Object> values = new HashMap<>();
        values.put("enddate", END);
        IDataModel model = values::get;
        ReportView view = new ReportView();
        // A click on amount2 opens the drill-down form on the view, which records it as shown.
        handler.hyperLinkClick(new HyperLinkClickEvent(view, "amount2", row), model, view);
        ReportShowParameter shown = (ReportShowParameter) view.getShownForms().get(0);
        assertEquals("psa_data_query", shown.getFormId());
        assertEquals(true, shown.isLinkQuery());
        FilterItemInfo org = shown.getQueryParam().getFilter().getFilterItem("org");
        // The org filter is "in" over child A's id alone, not the root's tree.
        assertEquals("in", org.getCompareType());
        assertEquals(Collections.singletonList(AnlsSeed.childA), org.getValue());
        assertEquals("true", shown.getQueryParam().getCustomParam().get("from_linkquery"));
        // the aging band of the clicked column: due from a year to 180 days back
        assertEquals(3, shown.getQueryParam().getCustomFilter().size());
    }
}
