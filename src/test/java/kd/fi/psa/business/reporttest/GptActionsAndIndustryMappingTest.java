/*
 * Runs the two GPT actions in a chain. GetIndexDataAction is given an empty map and answers with a
 * company code and a balance sheet as a JSON array. That map is then fed to
 * AnalisysIndexDataAction, which reports the significant changes. Separately, two industry
 * mappings are saved with creation times in 2022 and 2025, and queryIndustryMapping(year) must
 * answer the latest one created before that year, or null if none was.
 */
package kd.fi.psa.business.reporttest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.supervise.SupervisedNumQueryHelper;

/**
 * The two GPT actions, the second fed with the first's answer, and the industry mapping in force for a year.
 */
class GptActionsAndIndustryMappingTest {

    @Test
    void gptActions() {
        IGPTAction getData = new GetIndexDataAction();
        Map<String, String> data = getData.invokeAction("getIndexData", Collections.emptyMap());
        assertEquals("600519", data.get("company_code"));
        List<Map> sheet = JSON.parseArray(data.get("balance_sheet"), Map.class);
        assertEquals(9, sheet.size());
        assertEquals("资产总计", sheet.get(8).get("item_name"));

        IGPTAction analysis = new AnalisysIndexDataAction();
        Map<String, String> answer = analysis.invokeAction("analysisIndexData", data);
        assertEquals("success", answer.get("status"));
        assertEquals(4, JSON.parseArray(answer.get("significant_changes")).size());
        // Without the sheet data the action still answers rather than throwing, with status
        // "false" and an empty string for the changes.
        Map<String, String> without = analysis.invokeAction("analysisIndexData", Collections.emptyMap());
        assertEquals("false", without.get("status"));
        assertEquals("", without.get("significant_changes"));
    }

    @Test
    void industryMappingInForce() {
        DynamicObject old = mapping("M2022", 2022);
        DynamicObject current = mapping("M2025", 2025);
        // 2021 precedes both mappings; 2023 sees only the 2022 one; 2026 sees both and gets the
        // later one.
        assertNull(SupervisedNumQueryHelper.queryIndustryMapping(2021));
        assertEquals(old.getPkValue(), SupervisedNumQueryHelper.queryIndustryMapping(2023).getPkValue());
        assertEquals(current.getPkValue(), SupervisedNumQueryHelper.queryIndustryMapping(2026).getPkValue());
    }

    /**
     * Creation time is 1 March of the year; Calendar months count from zero, hence the MARCH
     * constant. The saved object is returned so the test can compare primary keys.
     */
    private static DynamicObject mapping(String number, int year) {
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("psa_industrymapping");
        mapping.set("number", number);
        mapping.set("createtime", new GregorianCalendar(year, Calendar.MARCH, 1).getTime());
        SaveServiceHelper.save(new DynamicObject[]{mapping});
        return mapping;
    }
}
