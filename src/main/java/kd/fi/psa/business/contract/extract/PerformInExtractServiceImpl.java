/*
 * Extracts incoming performance plans into two analysis tables: a receipt and payment table keyed
 * by the performance entry id, and a delivery table keyed by the object entry id.
 * personalizedAssignment sets the common fields and the analysis period for the row's business
 * time. It then sets overdue flags, days and duration bucket for whichever table the object
 * belongs to. Periods are cached per instance by yyyyMM, and no extra objects are ever returned.
 */
package kd.fi.psa.business.contract.extract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.enums.OverDueDuringEnum;
import kd.fi.psa.common.util.DateUtils;

/**
 * 进项计划收付款提取
 *
 */
public class PerformInExtractServiceImpl extends AbstractConcExtractService {

    /**
     * Month cache of analysis periods; a month with no period stores null, so the next lookup for
     * it queries again.
     */
    private final Map<String, DynamicObject> analysisPeriodMap = new HashMap<>(16);


    @Override
    protected List<DynamicObject> personalizedAssignment(Row sourceRow, DynamicObject middleTableObj) {

        String middleTableName = middleTableObj.getDynamicObjectType().getName();
        middleTableObj.set("sourcebilltype", this.getExtractEntityName());
        middleTableObj.set("updatetime", new Date());
        middleTableObj.set("sourcebillid", sourceRow.getLong("id"));
        middleTableObj.set("paydirect", sourceRow.get("paydirect"));
        // 分析期间
        Date bizTime = middleTableObj.getDate("biztime");
        if (bizTime != null) {
            // 取要分析的分析月份
            String yyyyMM = DateUtils.formatString(bizTime, "yyyyMM");
            DynamicObject analysisPeriod = this.analysisPeriodMap.get(yyyyMM);
            if (analysisPeriod == null) {
                analysisPeriod = BusinessDataServiceHelper.loadSingleFromCache("psa_analysisperiod",
                    new QFilter[] {new QFilter("ymonth", "=", Integer.parseInt(yyyyMM))});
                this.analysisPeriodMap.put(yyyyMM, analysisPeriod);
            }

            middleTableObj.set("analysisperiod", analysisPeriod);
        }
        // With no biztime, year and month are set to 0 and no analysis period is assigned.
        middleTableObj.set("bizyear", this.getYear(bizTime));
        middleTableObj.set("bizmonth", this.getMonth(bizTime));

        if ("psa_recpayanalysis".equals(middleTableName)) {

            // The middle-table id is taken from the source entry id, so extracting the same entry
            // again writes the same id.
            middleTableObj.set("id", sourceRow.getLong("performentry.id"));
            // 状态不为C、履约日期早于今天且已付金额小于履约金额时，计为逾期
            String performEntryStatus = middleTableObj.getString("performentrystatus");
            Date performDate = middleTableObj.getDate("performdate");

            // Overdue needs all four conditions, with dates compared by calendar day. For example,
            // a perform date of 2024-03-10 15:00 checked at 2024-03-12 09:00 counts as overdue;
            // the 42 hours between them give 1 overdue day.
            if (performDate != null && !"C".equals(performEntryStatus)
                && getDataFormat(performDate).before(getDataFormat(new Date()))
                && middleTableObj.getBigDecimal("paidamount")
                    .compareTo(middleTableObj.getBigDecimal("performamount")) < 0) {
                // 逾期
                middleTableObj.set("isoverdue", Boolean.TRUE);
                int diffDay = getDiffDays(performDate, new Date());
                middleTableObj.set("overduedays", diffDay);
                middleTableObj.set("overduedur", OverDueDuringEnum.getEnumByDay(diffDay).getValue());
            }

        } else if ("psa_deliveroveranalysis".equals(middleTableName)) {
            middleTableObj.set("id", sourceRow.getLong("objectentry.id"));

            // 有预计发货日期、状态不为C且预计发货日期早于今天时，计算延期天数等字段
            String objectEntryStatus = middleTableObj.getString("objectentrystatus");
            Date objectPlanTime = middleTableObj.getDate("objectplantime");

            // Delivery lateness has no amount condition; an unfinished entry whose planned day has
            // passed is enough.
            if (objectPlanTime != null && !"C".equals(objectEntryStatus)
                && getDataFormat(objectPlanTime).before(getDataFormat(new Date()))) {
                // 发货逾期
                middleTableObj.set("isdeliveryoverdue", Boolean.TRUE);
                int diffDay = getDiffDays(objectPlanTime, new Date());
                middleTableObj.set("deliveroverduedays", diffDay);
                middleTableObj.set("deliveroverduedur", OverDueDuringEnum.getEnumByDay(diffDay).getValue());
            }

        }
        // Always empty, so each source row yields one object per middle table.
        return new ArrayList<>(4);
    }

    @Override
    protected Set<String> getSelectors(Collection<String> fields) {
        Set<String> selectors = super.getSelectors(fields);
        selectors.add("conttype.paydirect paydirect");
        return selectors;
    }

    @Override
    protected QFilter getQFilter(ConcExtractParam extractParam, String middleTableEntityName) {
        return super.getQFilter(extractParam, middleTableEntityName);
    }

    @Override
    protected QFilter getQueryNoMatchBizFilter() {
        return new QFilter("billstatus", "=", "C");
    }

    @Override
    protected String getExtractEntityName() {
        return "mscon_performplanin";
    }

    @Override
    protected List<String> getMiddleTableEntityName() {
        return Arrays.asList("psa_recpayanalysis", "psa_deliveroveranalysis");
    }

    /**
     * Whole days between the two instants, truncated toward zero; a null begin date gives 0.
     */
    private int getDiffDays(Date beginDate, Date endDate) {
        if (beginDate == null) {
            return 0;
        }
        return (int) ((endDate.getTime() - beginDate.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Midnight of the same day in the default time zone, so before() compares calendar days only.
     */
    private Date getDataFormat(Date date) {
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr + " 00:00:00");
        } catch (ParseException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    private int getMonth(Date date) {
        if (date == null) {
            return 0;
        }
        // Month is 1 to 12, taken in the system default time zone.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate().getMonthValue();
    }

    private int getYear(Date date) {
        if (date == null) {
            return 0;
        }
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate().getYear();
    }

}
