/*
 * Reads prepared financial indicator rows from psa_general_receipt and returns them as the
 * report's data set, without computing them. query selects the stored columns under list_*
 * aliases, switching target, actual and discrepancy to percent aliases for four ratio-type enum
 * values, and getColumns declares the same aliases, so the two branches must stay in step. The
 * organization chosen in the filter becomes the tree root because its pid is rewritten to '0'.
 */
package kd.fi.psa.business.anls.strategy.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class FinanceHandler extends CommonHandler {
    /**
     * Set at construction and read through getEnum, it picks the column aliases in both query and
     * getColumns.
     */
    private AnlsCommonTypeEnum anlsCommonTypeEnum;

    public FinanceHandler(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        String selectFields = "type as list_fasindex,org as list_org, targetvalue as list_target, actualvalue as list_actual, achievementrate as list_achievement, contribution as list_contribution,rowid,pid as pid1,isgroupnode, discrepancyrate as list_discrepancy, contributiondesc";
        if(getEnum() == AnlsCommonTypeEnum.DEBT
                || getEnum() == AnlsCommonTypeEnum.ROE
                || getEnum() == AnlsCommonTypeEnum.OPERATING_CASH_YIELD_RATE
                || getEnum() == AnlsCommonTypeEnum.RD_INVESTMENT_INTENSITY
        ) {
            selectFields = "type as list_fasindex,org as list_org, targetvalue as list_targetpercent, actualvalue as list_actualpercent, achievementrate as list_achievement, contribution as list_contribution,rowid,pid as pid1,isgroupnode, discrepancyrate as list_discrepancypercent, contributiondesc";
        }
        // Custom filters are applied as given; rows come ordered by contributiondesc, and at most
        // 5000 are read.
        DataSet ds = QueryServiceHelper.queryDataSet("common_query", "psa_general_receipt", selectFields, reportQueryParam.getCustomFilter().toArray(new QFilter[0]), "contributiondesc", 5000);
        DynamicObject org = reportQueryParam.getFilter().getDynamicObject("org");
        // With no org in the filter orgId stays 0, so the case expression below keeps each row's
        // stored pid unless a row's org is 0.
        Long orgId = 0L;
        if(org != null) {
            orgId = org.getLong("id");
        }
        // The stored pid is kept as pid1 and this computed pid takes its place: the filtered org's
        // row gets '0' and becomes the top of the tree.
        ds = ds.addField("case when list_org ="+orgId+" then '0' else pid1 end","pid");
        return ds;
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", null);
        map.put("list_fasindex", null);
        if(getEnum() == AnlsCommonTypeEnum.DEBT
                || getEnum() == AnlsCommonTypeEnum.ROE
                || getEnum() == AnlsCommonTypeEnum.OPERATING_CASH_YIELD_RATE
                || getEnum() == AnlsCommonTypeEnum.RD_INVESTMENT_INTENSITY
        ) {
            map.put("list_actualpercent", null);
            map.put("list_targetpercent", null);
            map.put("list_discrepancypercent", null);
        } else {
            map.put("list_actual", null);
            map.put("list_target", null);
            map.put("list_discrepancy", null);
        }

        map.put("list_achievement", null);
        map.put("list_contribution", null);
        return map;
    }

    @Override
    AnlsCommonTypeEnum getEnum() {
        return anlsCommonTypeEnum;
    }

}
