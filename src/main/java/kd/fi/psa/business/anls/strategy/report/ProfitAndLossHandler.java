/*
 * Reads profit-and-loss index rows, with target, actual, achievement and contribution values, from
 * psa_general_receipt using the report's custom filters. The rows are ordered by contributiondesc
 * and capped at 5000. The query renames the fields to list_ columns and derives pid so that rows
 * of the filtered org become tree roots.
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

public class ProfitAndLossHandler extends CommonHandler {

    private AnlsCommonTypeEnum anlsCommonTypeEnum;

    public ProfitAndLossHandler(AnlsCommonTypeEnum anlsCommonTypeEnum){
        this.anlsCommonTypeEnum = anlsCommonTypeEnum;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) {
        String selectFields = "type as list_fasindex,org as list_org, targetvalue as list_target, "
                + "actualvalue as list_actual, achievementrate as list_achievement, "
                + "contribution as list_contribution,rowid,pid as pid1,isgroupnode,contributiondesc";
        DataSet ds = QueryServiceHelper.queryDataSet("common_query",
                "psa_general_receipt",
                selectFields,
                (QFilter[]) reportQueryParam.getCustomFilter().toArray(new QFilter[0]),
                "contributiondesc",
                5000);
        DynamicObject org = reportQueryParam.getFilter().getDynamicObject("org");
        Long orgId = 0L;
        if (org != null) {
            orgId = org.getLong("id");
        }
        Map<String,Object> param = reportQueryParam.getCustomParam();
        // Rows for the selected org get pid '0' and show at the top level, while the others keep
        // their stored pid. With no org in the filter, orgId stays 0.
        ds = ds.addField("case when list_org =" + orgId + " then '0' else pid1 end", "pid");
        return ds;
    }

    @Override
    AnlsCommonTypeEnum getEnum() {
        return anlsCommonTypeEnum;
    }

    @Override
    public Map<String, LocaleString> getColumns() {
        Map<String, LocaleString> map = new HashMap<>(16);
        map.put("list_org", null);
        map.put("list_fasindex", null);
        map.put("list_actual", null);
        map.put("list_target", null);
        map.put("list_achievement", null);
        map.put("list_contribution", null);
        return map;
    }
}
