/*
 * Returns fixed sample results for an IGPTAction call and ignores actionName. Of params it only
 * checks whether the key "balance_sheet" exists. If the key is missing, it returns status "false",
 * a zero asset base and no changes. Otherwise it returns "success", a fixed asset base and filter
 * text, and a JSON array of four changed-item maps under significant_changes. Every value is a
 * string because the action contract maps strings to strings.
 */
package kd.fi.psa.business.reporttest;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AnalisysIndexDataAction implements IGPTAction {
    private static final Log LOG = LogFactory.getLog(AnalisysIndexDataAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        Map<String, String> result = new HashMap<>(8);
        // Only the presence of the key matters: its value is never read or parsed, and a key
        // mapped to null still passes. A null params map throws NullPointerException here.
        if (!params.containsKey("balance_sheet")) {
            result.put("status", "false");
            result.put("total_assets_base", "0.0");
            result.put("filter_criteria", "没有传递参数过来");
            // Here significant_changes is an empty string, while the success path stores a JSON
            // array.
            result.put("significant_changes", "");
            return result;
        }
        result.put("status", "success");
        result.put("total_assets_base", "2000.0");
        result.put("filter_criteria", "变动占比>5% OR 资产影响>0.5%");

        List<Map<String, String>> financeChanges = new ArrayList<>(8);
        Map<String, String> cMap = new HashMap<>(7);
        cMap.put("科目名称", "应收账款");
        cMap.put("期初余额", "50.0");
        cMap.put("期末余额", "150.0");
        cMap.put("变动金额", "100");
        cMap.put("变动占比(%)", "200%");
        cMap.put("资产影响(%)", "5%");
        cMap.put("入选原因", "资产占比影响重大");
        financeChanges.add(cMap);
        // cMap is set to a new map before each item. Reusing the old one would add the same object
        // four times, and every entry would then show the last values.
        cMap = new HashMap<>(7);
        cMap.put("科目名称", "应收账款");
        cMap.put("期初余额", "50.0");
        cMap.put("期末余额", "150.0");
        cMap.put("变动金额", "100");
        cMap.put("变动占比(%)", "200%");
        cMap.put("资产影响(%)", "5%");
        cMap.put("入选原因", "自身变动比例大");
        financeChanges.add(cMap);
        cMap = new HashMap<>(7);
        cMap.put("科目名称", "短期借款");
        cMap.put("期初余额", "100.0");
        cMap.put("期末余额", "300.0");
        cMap.put("变动金额", "200.0");
        cMap.put("变动占比(%)", "200%");
        cMap.put("资产影响(%)", "10%");
        cMap.put("入选原因", "资产占比影响重大");
        financeChanges.add(cMap);
        cMap = new HashMap<>(7);
        cMap.put("科目名称", "短期借款");
        cMap.put("期初余额", "100.0");
        cMap.put("期末余额", "300.0");
        cMap.put("变动金额", "200.0");
        cMap.put("变动占比(%)", "200%");
        cMap.put("资产影响(%)", "10%");
        cMap.put("入选原因", "自身变动比例大");
        financeChanges.add(cMap);
        // The list of item maps is stored as one JSON string, so the result keeps its flat
        // string-to-string shape.
        result.put("significant_changes", JSON.toJSONString(financeChanges));
        return result;
    }

}
