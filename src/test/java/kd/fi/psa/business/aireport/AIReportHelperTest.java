/*
 * Checks AIReportHelper in two ways. First, queryAgent and queryAgentAsync store an agent reply in
 * a report log, and getAIReportLogContent reads it back. Second, getRPTItemDatas builds report
 * data from seeded index rows and statement rows. The async call is polled through ExecuteCache
 * until its progress reaches 100. The report case seeds two orgs and two June periods a year
 * apart, and later adds a May period. It then reuses one parameter object while changing its org
 * and benchmark between calls.
 */
package kd.fi.psa.business.aireport;

import static kd.fi.psa.business.base.fas.IndexSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.aireport.dto.RPTItemFasindexParam;
import kd.fi.psa.business.aireport.dto.RPTItemFasindexResult;
import kd.fi.psa.business.aireport.dto.RPTItemItemDTO;
import kd.fi.psa.business.base.bservice.ExcuteCacheInfo;
import kd.fi.psa.business.base.bservice.ExecuteCache;

/**
 * The AI agent's reply saved in the report log, and the data of an AI financial report read from the
 * index models and the statement analysis model that AIReportHelper names.
 */
class AIReportHelperTest {

    @Test
    void agentReplyIsLogged() throws InterruptedException {
        save("gai_agent", "number", "fa", "name", "财务分析师");
        long logId = AIReportHelper.queryAgent("fa", "本期营收变化的原因是什么？");
        // The expected reply is the agent's name, a full-width colon and the question, so the
        // saved agent name must match exactly.
        assertEquals("财务分析师：本期营收变化的原因是什么？", AIReportHelper.getAIReportLogContent(logId));
        // An unknown agent number still yields a log id, whose content is a not-found message
        // naming that number; an unknown log id such as -1 reads back as an empty string.
        assertEquals("智能体不存在：nobody", AIReportHelper.getAIReportLogContent(AIReportHelper.queryAgent("nobody", "你好")));
        assertEquals("", AIReportHelper.getAIReportLogContent(-1L));

        long asyncId = AIReportHelper.queryAgentAsync("fa", "现金流如何？");
        // Polls at most 100 times, 50 ms apart, so the async reply has about five seconds to reach
        // progress 100 before the check below fails.
        for (int i = 0; i < 100 && !isDone(asyncId); i++) {
            Thread.sleep(50);
        }
        assertTrue(isDone(asyncId));
        assertEquals("财务分析师：现金流如何？", AIReportHelper.getAIReportLogContent(asyncId));
    }

    private static boolean isDone(long logId) {
        // The cache key is the log id as text; a missing entry counts as not done.
        ExcuteCacheInfo info = ExecuteCache.get(String.valueOf(logId));
        return info != null && info.getProgress() == 100;
    }

    @Test
    void reportItemData() {
        long org = (Long) save("bos_org", "number", "A01", "name", "甲公司").getPkValue();
        long otherOrg = (Long) save("bos_org", "number", "A02", "name", "乙公司").getPkValue();
        long lastYear = period("202406", 2024);
        long current = period("202506", 2025);
        long index = (Long) save("psa_fasindex", "number", "ROE", "name", "净资产收益率").getPkValue();
        // Four index models are saved with these fixed ids and table numbers aitest1 to aitest4;
        // only psa_dyiaitest1 and psa_dyiaitest3 get rows.
        long[] indexModels = {2299612300350347264L, 2299614282620360704L, 2300731532093972480L, 2300310182355297280L};
        for (int i = 0; i < indexModels.length; i++) {
            save("psa_indexmodel", "id", indexModels[i], "number", "IM" + i, "tablenumber", "aitest" + (i + 1));
        }
        // Same org, period and index with two value types. The "00" value 123456 divided by the
        // unit 10000 gives the expected 12.3456, so neither the "01" row nor the other org's row
        // may be picked.
        save("psa_dyiaitest1", "org", org, "analysisperiod", current, "index_pk", index, "index_valuetype", "00", "index_value", new BigDecimal("123456"));
        save("psa_dyiaitest1", "org", org, "analysisperiod", current, "index_pk", index, "index_valuetype", "01", "index_value", BigDecimal.ONE);
        save("psa_dyiaitest3", "org", otherOrg, "analysisperiod", current, "index_pk", index, "index_valuetype", "00", "index_value", BigDecimal.TEN);
        // statementRow writes psa_dynaitest rows, putting a balance in cmdemo001_00006 and an
        // amount in cmdemo001_00008.
        save("psa_analysismodel", "id", 2299576060766870528L, "number", "FS", "databasetype", "0", "tablenumber", "dynaitest");
        statementRow(org, current, "BS41", "10000", null);
        statementRow(org, lastYear, "BS41", "8000", null);
        statementRow(org, current, "BS01", "500", null);
        statementRow(org, current, "BS02", "10", null);
        statementRow(org, lastYear, "BS02", "10", null);
        // Income and cash-flow rows carry only an amount, while balance rows carry only a balance;
        // the other org's IS02 and BS01 rows must stay out of org A's result.
        statementRow(org, current, "IS01", null, "300");
        statementRow(org, lastYear, "IS01", null, "200");
        statementRow(org, current, "CF01", null, "50");
        statementRow(otherOrg, current, "IS02", null, "70");
        statementRow(otherOrg, current, "BS01", "500", null);

        RPTItemFasindexParam param = new RPTItemFasindexParam();
        param.setFasindexIds(Collections.singletonList(index));
        param.setOrgId(org);
        param.setPeriodId(current);
        param.setBenchmarks("yoy");
        param.setUnitDivide(10000);
        RPTItemFasindexResult result = AIReportHelper.getRPTItemDatas(param);
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("甲公司", result.getMetadata().getOrgName());
        assertEquals(1, result.getFasindexes().size());
        assertEquals("ROE", result.getFasindexes().get(0).getFasindexNumber());
        assertEquals(new BigDecimal("12.3456"), result.getFasindexes().get(0).getPeriodAmount());
        // BS41 is a total; BS01 is 5% of the assets; BS02 is 0.1% of them and did not change
        assertEquals(Arrays.asList("BS01", "BS41"), numbers(result.getBalanceSheetItems()));
        // 0.2500 is (10000 − 8000) / 8000, the asset total's change against last year, kept to
        // four decimals.
        assertEquals(new BigDecimal("0.2500"), result.getBalanceSheetItems().stream()
                .filter(item -> "BS41".equals(item.getItemNumber())).findFirst().get().getChangeRate());
        assertEquals(Arrays.asList("CF01", "IS01"), numbers(result.getIncomeAndCashFlowItems()));
        RPTItemItemDTO is01 = result.getIncomeAndCashFlowItems().stream()
                .filter(item -> "IS01".equals(item.getItemNumber())).findFirst().get();
        // With unit 10000, IS01's 300 becomes 0.0300, and last year's 200 becomes the yoy
        // benchmark 0.0200.
        assertEquals(new BigDecimal("0.0300"), is01.getPeriodAmount());
        assertEquals(new BigDecimal("0.0200"), is01.getBenchmarksAmount());

        // quarter on quarter compares with the month before
        long lastMonth = (Long) save("psa_analysisperiod", "number", "202505", "name", "2025年5期", "level", 4, "year", 2025, "month", 5,
                "isadjust", "0", "startdate", new GregorianCalendar(2025, 4, 1).getTime()).getPkValue();
        // The May period has the same level 4 and starts just before June, so qoq finds it; 250 /
        // 10000 gives 0.0250. GregorianCalendar counts months from zero, so 4 is May.
        statementRow(org, lastMonth, "IS01", null, "250");
        param.setBenchmarks("qoq");
        assertEquals(new BigDecimal("0.0250"), AIReportHelper.getRPTItemDatas(param).getIncomeAndCashFlowItems().stream()
                .filter(item -> "IS01".equals(item.getItemNumber())).findFirst().get().getBenchmarksAmount());
        // Restores yoy so the following calls compare against last year again.
        param.setBenchmarks("yoy");

        // an org with balance sheet rows but no asset total still gets its other items
        param.setOrgId(otherOrg);
        // otherOrg has a BS01 row but no BS41 total; the call must still succeed and return IS02
        // as its only income or cash-flow item.
        RPTItemFasindexResult noAssetTotal = AIReportHelper.getRPTItemDatas(param);
        assertTrue(noAssetTotal.isSuccess(), noAssetTotal.getMessage());
        assertEquals(Arrays.asList("IS02"), numbers(noAssetTotal.getIncomeAndCashFlowItems()));

        // The anonymous subclass's initializer sets only index ids, benchmark and unit. With no
        // org and no period, the call fails, and the message joins both problems, org first.
        RPTItemFasindexResult refused = AIReportHelper.getRPTItemDatas(new RPTItemFasindexParam() {{
            setFasindexIds(Collections.singletonList(index));
            setBenchmarks("yoy");
            setUnitDivide(1);
        }});
        assertFalse(refused.isSuccess());
        assertEquals("orgId is null.periodId is null.", refused.getMessage());
    }

    /**
     * Month-level (level 4), non-adjustment periods; month 5 in GregorianCalendar is June, so each
     * period starts on 1 June of its year.
     */
    private static long period(String number, int year) {
        return (Long) save("psa_analysisperiod", "number", number, "name", year + "年6期", "level", 4, "year", year, "month", 6,
                "isadjust", "0", "startdate", new GregorianCalendar(year, 5, 1).getTime()).getPkValue();
    }

    private static void statementRow(long org, long period, String item, String balance, String amount) {
        // Reuses an existing report item with this number, so each item number maps to a single
        // psa_test_rptitem across calls.
        DynamicObject reportItem = BusinessDataServiceHelper.loadSingle("psa_test_rptitem", "id",
                new kd.bos.orm.query.QFilter("number", "=", item).toArray());
        Object itemId = reportItem == null ? save("psa_test_rptitem", "number", item, "name", item).getPkValue() : reportItem.getPkValue();
        save("psa_dynaitest", "org", org, "analysisperiod", period, "reportitem", itemId,
                "cmdemo001_00006", balance == null ? null : new BigDecimal(balance),
                "cmdemo001_00008", amount == null ? null : new BigDecimal(amount));
    }

    /**
     * Sorts the item numbers so the assertions do not depend on the order the helper returns items
     * in.
     */
    private static List<String> numbers(List<? extends RPTItemItemDTO> items) {
        return items.stream().map(RPTItemItemDTO::getItemNumber).sorted().collect(Collectors.toList());
    }
}
