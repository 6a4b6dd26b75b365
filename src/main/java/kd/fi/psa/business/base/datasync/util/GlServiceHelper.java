/*
 * Reads the general ledger's balances (gl_balance): the rows of one org and period for the given
 * accounts (and book type, when one is given), each as its selected fields by name.
 */
package kd.fi.psa.business.base.datasync.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.datasync.param.BalanceQueryParam;

public class GlServiceHelper {

    public static List<Map<String, Object>> getBalance(BalanceQueryParam param) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (param.getSelector().isEmpty() || param.getAccountAssgrp().isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", param.getOrgId()));
        filters.add(new QFilter("period", "=", param.getPeriodId()));
        filters.add(new QFilter("account", "in", new ArrayList<>(param.getAccountAssgrp().keySet())));
        if (param.getBookTypeId() != null && param.getBookTypeId() != 0L) {
            filters.add(new QFilter("booktype", "=", param.getBookTypeId()));
        }
        for (DynamicObject row : QueryServiceHelper.query("gl_balance", String.join(",", param.getSelector()), filters.toArray(new QFilter[0]))) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String selector : param.getSelector()) {
                values.put(selector, row.get(selector));
            }
            result.add(values);
        }
        return result;
    }
}
