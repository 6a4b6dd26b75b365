/*
 * Builds crawl tasks for listed companies for one quarter-end reporting period, and later stamps
 * crawl results with the metadata of their task. fetchIndData and fetchReportData share one path.
 * fetchData turns the chosen date into a report date string and a year-month key, then loads the
 * matching analysis period and the companies. buildTasks then asks the given TaskCreator for a
 * quarterly task and an annual task per company. setReportData takes a crawl result and the task
 * that produced it, fills the missing fields of each data row, and adds a group id that setGroupId
 * picks from the result path and the task granularity.
 */
package kd.fi.psa.business.base.industry;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.industry.entity.DaasIndTask;
import kd.fi.psa.business.base.industry.entity.DaasReportTask;
import kd.fi.psa.business.base.industry.entity.DaasTask;
import kd.fi.psa.business.base.industry.service.TaskCreator;
import kd.fi.psa.common.base.enums.SyncDataLogStatusEnum;

public class IndustryFetchData {

    private static final Log log = LogFactory.getLog(IndustryFetchData.class);
    /**
     * Maps the first day of a quarter's last month to that quarter's closing month-day; no other
     * month-day is accepted.
     */
    private static final Map<String, String> REPORT_DATE_MAP;
    /**
     * fetchData relies on this layout: the first four characters are the year and the characters
     * from index 5 onward are MM-dd.
     */
    private static final SimpleDateFormat DATE_FORMAT;
    /**
     * Of these fields, name feeds companyName and number feeds the stock code.
     */
    private static final String COMPANY_PROPERTIES = "id, number, name, industry_name, industry_number";

    static {
        Map<String, String> map = new HashMap<>();
        map.put("03-01", "0331");
        map.put("06-01", "0630");
        map.put("09-01", "0930");
        map.put("12-01", "1231");
        REPORT_DATE_MAP = Collections.unmodifiableMap(map);
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    }


    // 行业分析任务
    public static List<DaasIndTask> fetchIndData(Date date, List<Long> companyIds,
                                                 DynamicObject industry, String industryNum,
                                                 String industryName, String name) {
        // Industry tasks also carry the industry number, industry name and company name, which
        // IndTaskCreator sets.
        return fetchData(date, companyIds, industry, industryNum, industryName, name,
                new IndTaskCreator());
    }

    // 报表爬取任务
    public static List<DaasReportTask> fetchReportData(Date date, List<Long> companyIds,
                                                       DynamicObject industry, String industryNum,
                                                       String industryName, String name) {
        // Report tasks get only the common fields; ReportTaskCreator ignores industryNum and
        // industryName.
        return fetchData(date, companyIds, industry, industryNum, industryName, name,
                new ReportTaskCreator());
    }

    private static <T> List<T> fetchData(Date date, List<Long> companyIds,
                                         DynamicObject industry, String industryNum,
                                         String industryName, String name,
                                         TaskCreator<T> taskCreator) {
        // Example: a date on 06-01 of year yyyy formats as yyyy-06-01, which gives monthDay 06-01,
        // suffix 0630, fdate yyyy0630 and ymonth yyyy06.
        String formattedDate;
        synchronized (DATE_FORMAT) {
            formattedDate = DATE_FORMAT.format(date);
        }
        String monthDay = formattedDate.substring(5);
        int year = Integer.parseInt(formattedDate.substring(0, 4));

        String quarterSuffix = REPORT_DATE_MAP.get(monthDay);
        // Any other day, such as 06-02 or 06-30, is rejected here, before anything is loaded.
        if (quarterSuffix == null) {
            log.error("分析期间不在规定范围内，请重新选择");
            throw new KDBizException("分析期间不在规定范围内，请重新选择。");
        }

        String fdate = year + quarterSuffix;
        // The first six characters of fdate are the year and month, which is the value
        // psa_analysisperiod is filtered on.
        Integer ymonth = Integer.parseInt(fdate.substring(0, 6));

        // The period is looked up before the companies, so a missing period fails with
        // KDBizException even when the company list is empty.
        DynamicObject currentPeriod = loadAnalysisPeriod(ymonth);
        DynamicObject[] companies = loadCompanies(companyIds);

        return buildTasks(fdate, companies, industry, industryNum,
                industryName, name, currentPeriod, taskCreator);
    }

    private static DynamicObject loadAnalysisPeriod(Integer ymonth) {
        QFilter filter = new QFilter("ymonth", "=", ymonth);
        // Only the id property is requested, and this object is what each task carries as its
        // current period.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(
                "psa_analysisperiod", "id", new QFilter[]{filter});

        if (period == null) {
            log.error("期间信息不存在，数据同步失败");
            throw new KDBizException("期间信息不存在，数据同步失败。");
        }
        return period;
    }

    private static DynamicObject[] loadCompanies(List<Long> companyIds) {
        // Null or empty ids are only logged and yield an empty array, so the caller ends up with
        // an empty task list rather than an exception.
        if (companyIds == null || companyIds.isEmpty()) {
            log.error("公司ID列表为空");
            return new DynamicObject[0];
        }

        QFilter filter = new QFilter("id", "in", companyIds);
        DynamicObject[] companies = BusinessDataServiceHelper.load(
                "psa_listed_company",
                COMPANY_PROPERTIES,
                new QFilter[]{filter}
        );

        // An empty lookup result is only logged; buildTasks turns it into an empty list.
        if (companies == null || companies.length == 0) {
            log.error("公司信息不存在，数据同步失败");
        }
        return companies;
    }

    private static <T> List<T> buildTasks(String fdate,
                                          DynamicObject[] companies,
                                          DynamicObject industry,
                                          String industryNum,
                                          String industryName,
                                          String name,
                                          DynamicObject currentPeriod,
                                          TaskCreator<T> taskCreator) {
        if (companies == null || companies.length == 0) {
            // Collections.emptyList is immutable, so callers cannot add to the result in this
            // case.
            return Collections.emptyList();
        }

        // 每个公司生成2个任务（季度+年度）
        List<T> tasks = new ArrayList<>(companies.length * 2);
        for (DynamicObject company : companies) {
            tasks.add(taskCreator.createTask(fdate, company, industry,
                    industryNum, industryName, name, currentPeriod, "Q"));
            tasks.add(taskCreator.createTask(fdate, company, industry,
                    industryNum, industryName, name, currentPeriod, "Y"));
        }
        return tasks;
    }

    // 行业任务创建器
    private static class IndTaskCreator implements TaskCreator<DaasIndTask> {
        @Override
        public DaasIndTask createTask(String fdate, DynamicObject company,
                                      DynamicObject industry, String industryNum,
                                      String industryName, String name,
                                      DynamicObject currentPeriod, String granularity) {
            DaasIndTask task = new DaasIndTask();
            // Common fields are set first and the industry-specific ones after; company must not
            // be null because its name is read here.
            configureCommonTask(task, fdate, company, industry, name, currentPeriod, granularity);
            task.setIndustryNum(industryNum);
            task.setIndustryName(industryName);
            task.setCompanyName(company.getString("name"));
            return task;
        }
    }

    // 报表任务创建器
    private static class ReportTaskCreator implements TaskCreator<DaasReportTask> {
        @Override
        public DaasReportTask createTask(String fdate, DynamicObject company,
                                         DynamicObject industry, String industryNum,
                                         String industryName, String name,
                                         DynamicObject currentPeriod, String granularity) {
            DaasReportTask task = new DaasReportTask();
            configureCommonTask(task, fdate, company, industry, name, currentPeriod, granularity);
            return task;
        }
    }

    // 公共任务配置方法
    private static void configureCommonTask(
            DaasTask task, String fdate, DynamicObject company,
            DynamicObject industry, String name, DynamicObject currentPeriod,
            String granularity) {

        // Granularity is Q or Y as passed by buildTasks, paging starts at index 0 with 50 items
        // per page, and the start time is the moment the task is built.
        task.setGranularity(granularity);
        task.setFdreport(fdate);
        task.setPageIndex(0);
        task.setLimit(50);
        task.setRunPage(name);
        task.setStartTime(new Date());
        task.setIndustry(industry);
        task.setCompany(company);

        // A missing number gives an empty stock code rather than null.
        String stockCode = company.get("number") != null ?
                company.getString("number") : "";
        task.setStockCode(stockCode);

        task.setCurrentPeriod(currentPeriod);
    }

    /**
     * Works only when end_flag is true. The rows are the same objects held in the result's data
     * array, so the changes are visible through result, and any element that is not a JSONObject
     * throws ClassCastException.
     */
    public static void setReportData(JSONObject result, DaasReportTask task) {
        if (result.getBoolean("end_flag")) {
            // 转换 JSONArray 到 List<JSONObject>
            List<JSONObject> dataList = result.getJSONArray("data").stream()
                    .map(JSONObject.class::cast)
                    .collect(Collectors.toList());

            // 一次性设置所有字段
            for (JSONObject data : dataList) {
                // putIfAbsent keeps any value the crawl already returned under a key, so only
                // missing fields are filled from the task; endTime is the time of this call.
                data.putIfAbsent("status", SyncDataLogStatusEnum.SUCCESS.getValue());
                data.putIfAbsent("runPage", task.getRunPage());
                data.putIfAbsent("endTime", new Date());
                data.putIfAbsent("startTime", task.getStartTime());
                data.putIfAbsent("period", task.getCurrentPeriod());
                data.putIfAbsent("industry", task.getIndustry());
                data.putIfAbsent("company", task.getCompany());
                data.putIfAbsent("stock_code", task.getStockCode());

                // 确保 companyName 不为 null
                data.putIfAbsent("companyName", Optional.ofNullable(task.getCompany().getString("name")).orElse(""));
                data.putIfAbsent("granularity", task.getGranularity());
                // The group depends only on the granularity and the result's ind_path, so every
                // row of one result gets the same group.
                data.putIfAbsent("group", setGroupId(task.getGranularity(),result.getString("ind_path")));
            }
        }
    }

    /**
     * Picks a fixed group id from the path text. Paths containing 港股财务报表 take the first branch and
     * all others the second. Within each branch, Q selects the quarterly ids and any other
     * granularity the annual ids. The first statement name that matches, in the order 利润表, 现金流量表,
     * 资产负债表, wins, and 0 is returned when none matches. Example: a path without 港股财务报表 that
     * contains 现金流量表, with granularity Y, yields 2253772571260699648.
     */
    private static Long setGroupId(String granularity, String indPath){
        long groupId=0L;//错误的分组id
        //根据实际业务逻辑设置 groupId
        if (indPath.contains("港股财务报表")){
            if ("Q".equals(granularity)){//季度
                if (indPath.contains("港股利润表")){
                    groupId = 2246536713155744768L;
                }else if (indPath.contains("港股现金流量表")){
                    groupId = 2253771487645484032L;
                }else if (indPath.contains("港股资产负债表")){
                    groupId = 2253771940219397120L;
                }
            }else{
                if (indPath.contains("港股利润表")){
                    groupId = 2246536985130946560L;
                }else if (indPath.contains("港股现金流量表")){
                    groupId = 2253771600447095808L;
                }else if (indPath.contains("港股资产负债表")){
                    // A balance-sheet path gets the same id here as in the quarterly branch above.
                    groupId = 2253771940219397120L;
                }
            }
        }else{
            if ("Q".equals(granularity)){//季度
                if (indPath.contains("利润表")){
                    groupId = 2253772229047559168L;
                }else if (indPath.contains("现金流量表")){
                    groupId = 2253772463970403328L;
                }else if (indPath.contains("资产负债表")){
                    groupId = 2253772818934473728L;
                }
            }else{
                if (indPath.contains("利润表")){
                    groupId = 2253772330398721024L;
                }else if (indPath.contains("现金流量表")){
                    groupId = 2253772571260699648L;
                }else if (indPath.contains("资产负债表")){
                    // As in the first branch, a balance-sheet path gets the same id for both
                    // granularities.
                    groupId = 2253772818934473728L;
                }
            }
        }
        // Every result is logged, including the fallback 0.
        log.info("年度：{}，路径：{}，分组：{}",granularity,indPath,String.valueOf(groupId));
        return groupId;
    }

}
