/*
 * Covers building crawl tasks for listed companies in one quarter: fetchIndData and
 * fetchReportData turn a date and company ids into task objects, setReportData stamps a crawled
 * JSON row with fields from a task, and two factories choose a statement strategy by company type.
 * The seeded analysis period has to match the quarter so each task can link to it. The first of
 * June maps to the quarter ending 30 June, while the second of June is refused with
 * KDBizException.
 */
package kd.fi.psa.business.base.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.fi.psa.business.anls.AnlsSeed;
import kd.fi.psa.business.base.industry.entity.DaasIndTask;
import kd.fi.psa.business.base.industry.entity.DaasReportTask;
import kd.fi.psa.business.base.industry.service.balancesheet.BsComBanksPostStrategy;
import kd.fi.psa.business.base.industry.service.cashflow.CfGeneralPostStrategy;
import kd.fi.psa.common.base.enums.ReportComTypeEnum;

/**
 * Crawl tasks of listed companies for a quarter, the stamping of the crawled rows and the
 * statement strategies by company type.
 */
class IndustryFetchDataTest {

    /**
     * Parses in the default time zone, giving local midnight of that day.
     */
    static Date date(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    @Test
    void tasksPerCompanyAndQuarterAndStampedRows() throws Exception {
        // Its ymonth of 202406 matches the quarter of the given date, which is how each task finds
        // its current period.
        long period = AnlsSeed.save("psa_analysisperiod", "number", "I1.202406", "name", "2024-06", "ymonth", 202406);
        long bank = AnlsSeed.save("psa_listed_company", "number", "600000", "name", "Bank Co");
        long maker = AnlsSeed.save("psa_listed_company", "number", "000001", "name", "Maker Co");

        List<DaasIndTask> tasks = IndustryFetchData.fetchIndData(date("2024-06-01"), Arrays.asList(bank, maker), null,
                "J66", "Banking", "page");
        // Two companies with two tasks each, one per granularity, give four.
        assertEquals(4, tasks.size());
        for (DaasIndTask task : tasks) {
            assertEquals("20240630", task.getFdreport());
            assertEquals(period, task.getCurrentPeriod().getPkValue());
            // Stock code and name are copied from the company record each task carries.
            assertEquals(task.getCompany().getLong("id") == bank ? "600000" : "000001", task.getStockCode());
            assertEquals(task.getCompany().getString("name"), task.getCompanyName());
            assertEquals("J66", task.getIndustryNum());
        }
        // Concatenation checks both value and order: the first task is Q and the second Y.
        assertEquals("QY", tasks.get(0).getGranularity() + tasks.get(1).getGranularity());

        List<DaasReportTask> reports = IndustryFetchData.fetchReportData(date("2024-06-01"), Arrays.asList(bank), null,
                "J66", "Banking", "page");
        assertEquals(2, reports.size());
        JSONObject result = new JSONObject();
        result.put("end_flag", true);
        result.put("ind_path", "A股财务报表/现金流量表");
        JSONObject crawled = new JSONObject();
        crawled.put("status", "partial");
        crawled.put("经营活动现金流量净额", 120);
        result.put("data", new JSONArray(Arrays.asList(crawled)));
        // The row is changed in place: stock code, granularity and group are added while the
        // existing status is left as it was.
        IndustryFetchData.setReportData(result, reports.get(1));
        assertEquals("partial", crawled.get("status"));
        assertEquals("600000", crawled.get("stock_code"));
        assertEquals("Y", crawled.get("granularity"));
        assertEquals(2253772571260699648L, crawled.get("group"));

        // The cash-flow strategy turns the named amount into an item and value pair tagged with
        // the stock code; the status and the stamped fields do not become items, so one item
        // results.
        CashFlowStrategyService cashFlow = CashFlowStrategyFactory.getStrategy(ReportComTypeEnum.GENERAL_ENTERPRISES.getName());
        assertTrue(cashFlow instanceof CfGeneralPostStrategy);
        List<JSONObject> items = cashFlow.reportExecute(crawled);
        assertEquals(1, items.size());
        assertEquals("经营活动现金流量净额", items.get(0).get("item"));
        assertEquals(120, items.get(0).get("value"));
        assertEquals("600000", items.get(0).get("stock_code"));
        assertTrue(BsStrategyFactory.getStrategy(ReportComTypeEnum.COMMERCIAL_BANKS.getName()) instanceof BsComBanksPostStrategy);
        // Unknown company types give null from both factories rather than an exception.
        assertNull(BsStrategyFactory.getStrategy("unknown"));
        assertNull(CashFlowStrategyFactory.getStrategy("unknown"));
    }

    @Test
    void aDateOffTheQuarterStartsIsRefused() {
        // The report date must fall on an accepted day; the refusal message is compared exactly.
        KDBizException e = assertThrows(KDBizException.class,
                () -> IndustryFetchData.fetchReportData(date("2024-06-02"), Arrays.asList(1L), null, "J66", "Banking", "page"));
        assertEquals("分析期间不在规定范围内，请重新选择。", e.getMessage());
    }
}
