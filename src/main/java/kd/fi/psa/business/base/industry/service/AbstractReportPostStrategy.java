/*
 * Post-processing of one crawled statement row of a listed company, shared by the balance-sheet and
 * cash-flow strategies of each company type. The details map is a data row of a crawl result, as
 * IndustryFetchData.setReportData stamped it: the task's keys (status, runPage, times, period,
 * industry, company, stock_code, companyName, granularity, group) and one key per statement item.
 * reportExecute turns the row into one JSON object per item that has a value, each carrying the
 * task's keys, the statement, the company type, the item name and its value.
 */
package kd.fi.psa.business.base.industry.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.fi.psa.common.base.enums.ReportComTypeEnum;

public abstract class AbstractReportPostStrategy {

    /**
     * The keys setReportData stamps on every crawled row; every other key is a statement item.
     */
    private static final Set<String> TASK_KEYS = new HashSet<>(Arrays.asList("status", "runPage", "endTime",
            "startTime", "period", "industry", "company", "stock_code", "companyName", "granularity", "group"));

    private final String report;

    private final ReportComTypeEnum comType;

    protected AbstractReportPostStrategy(String report, ReportComTypeEnum comType) {
        this.report = report;
        this.comType = comType;
    }

    public List<JSONObject> reportExecute(Map<String, Object> detailsMap) {
        List<JSONObject> rows = new ArrayList<>();
        if (detailsMap == null) {
            return rows;
        }
        for (Map.Entry<String, Object> detail : detailsMap.entrySet()) {
            if (TASK_KEYS.contains(detail.getKey()) || detail.getValue() == null) {
                continue;
            }
            JSONObject row = new JSONObject();
            for (String key : TASK_KEYS) {
                if (detailsMap.containsKey(key)) {
                    row.put(key, detailsMap.get(key));
                }
            }
            row.put("report", report);
            row.put("comtype", comType.getName());
            row.put("item", detail.getKey());
            row.put("value", detail.getValue());
            rows.add(row);
        }
        return rows;
    }
}
