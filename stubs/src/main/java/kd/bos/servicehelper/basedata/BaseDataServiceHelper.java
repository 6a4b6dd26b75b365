// Stand-in for the host platform: the base-data service. An org's accounting info comes from its
// bd_accountingorg record (base currency, exchange-rate table); a rate from the bd_exrate_tree
// record of the table and the two currencies in force on the date (the latest one that took effect
// by then), else the inverse of the opposite record. Every record of a base-data entity is shared
// with every org.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static Map<String, Long> getBaseAccountingInfo(long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject row = QueryServiceHelper.queryOne("bd_accountingorg", "basecurrency,exratetable",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (row != null) {
            info.put("baseCurrencyID", row.getLong("basecurrency"));
            info.put("exchangeRateTableID", row.getLong("exratetable"));
        }
        return info;
    }

    public static BigDecimal getExchangeRate(Long exRateTableId, long sourceCurrencyId, long targetCurrencyId, Date date) {
        if (sourceCurrencyId == targetCurrencyId) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = rate(exRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (rate == null) {
            BigDecimal inverse = rate(exRateTableId, targetCurrencyId, sourceCurrencyId, date);
            if (inverse != null && inverse.signum() != 0) {
                rate = BigDecimal.ONE.divide(inverse, 10, RoundingMode.HALF_UP);
            }
        }
        return rate;
    }

    private static BigDecimal rate(Long table, long from, long to, Date date) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate_tree", "excval", new QFilter[]{
                new QFilter("exctable", "=", table), new QFilter("orgcur", "=", from), new QFilter("cur", "=", to),
                new QFilter("effdate", "<=", date)}, "effdate desc", 1);
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("excval");
    }

    /** An "id in" filter over the records of the entity that the org may use. */
    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return new QFilter("id", "in", new HashSet<>(QueryServiceHelper.queryPrimaryKeys(entityName, null, null, -1)));
    }

    /** A filter over the records of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataIdInFilter(entityName, orgId);
    }
}
