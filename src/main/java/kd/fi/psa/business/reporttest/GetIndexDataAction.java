/*
 * Builds fixed sample balance-sheet data for an IGPTAction call and ignores both arguments. Three
 * parallel lists hold item names, begin balances and end balances. A loop joins them by index into
 * one map per item. That list is serialized as JSON under "balance_sheet", next to fixed company,
 * period and unit strings. "balance_sheet" is the key whose presence AnalisysIndexDataAction
 * checks.
 */
package kd.fi.psa.business.reporttest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GetIndexDataAction implements  IGPTAction{
    private static final Log LOG = LogFactory.getLog(GetIndexDataAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {

        List<String> itemNames=new ArrayList<>(9);
        itemNames.add("货币资金");
        itemNames.add("无形资产");
        itemNames.add("交易性金融资产");
        itemNames.add("应收账款");
        itemNames.add("存货");
        itemNames.add("固定资产");
        itemNames.add("短期借款");
        itemNames.add("应付账款");
        itemNames.add("资产总计");

        // Entry i of each balance list belongs to item i of itemNames, so the three lists must
        // keep the same order and length.
        List<String> beginBalances=new ArrayList<>(9);
        beginBalances.add("500.0");
        beginBalances.add("500.0");
        beginBalances.add("20.0");
        beginBalances.add("50.0");
        beginBalances.add("300.0");
        beginBalances.add("800.0");
        beginBalances.add("100.0");
        beginBalances.add("80.0");
        beginBalances.add("2000.0");

        List<String> endBalances=new ArrayList<>(9);
        endBalances.add("100.0");
        endBalances.add("501.0");
        endBalances.add("20.5");
        endBalances.add("150.0");
        endBalances.add("310.0");
        endBalances.add("800.0");
        endBalances.add("300.0");
        endBalances.add("82.0");
        endBalances.add("2500.0");

        Map<String, String> result = new HashMap<>(8);
        result.put("company_code", "600519");
        result.put("period_end", "2024-12-31");
        result.put("period_start", "2023-12-31");
        result.put("unit", "CNY_Billion");


        List<Map<String, String>> items = new ArrayList<>(8);
        // The bound is a fixed 9, not a list size. An item added to the lists would be silently
        // dropped, and a removed one would throw IndexOutOfBoundsException. For example, i = 3
        // gives 应收账款 with begin 50.0 and end 150.0.
        for (int i = 0; i < 9 ; i++) {
            Map<String, String> item = new HashMap<>(8);
            item.put("item_name", itemNames.get(i));
            item.put("begin_balance", beginBalances.get(i));
            item.put("end_balance", endBalances.get(i));
            items.add(item);
        }

        result.put("balance_sheet", SerializationUtils.toJsonString(items));
        return result;
    }
}
