/*
 * Converts amount fields of an Algo DataSet between currencies using exchange rates looked up per
 * organization and date. tranDataSetRate and reverseTranDataSetRate both call
 * getExchangeRateDataSet, which reduces the data to its distinct currencies and fetches one rate
 * each through getExchangeRateFromCache. It then builds a small [currency, rate] DataSet with
 * createRow, and each conversion left-joins the data to it and multiplies or divides the listed
 * fields by the rate. The base currency comes from the org's cas_cashmgtinit record or falls back
 * to the currency numbered CNY, and both currencies and rates are kept in AppCacheServiceHelper.
 */
package kd.fi.psa.business.anls.gm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.psa.common.util.AppCacheServiceHelper;

/**
 * 金额类转换工具类
 */
public class AmountTransHelper {
    /**
     * Name of the column that both conversions join onto the data and compute with;
     * reverseTranDataSetRate also writes it literally inside its case expression, so the two must
     * stay equal.
     */
    public final static String RATE = "rate";

    //币种
    public final static String ENTITY_CURRENCY = "bd_currency";

    // 现金管理期初初始化表单
    public final static String ENTITY_CASHMGTINIT = "cas_cashmgtinit";

    //本位币
    public final static String HEAD_STANDARDCURRENCY = "standardcurrency";

    //汇率表
    public final static String HEAD_EXRATETABLE = "exratetable";

    /**
     * 根据组织获取账簿主位币(原本位币)
     */
    public static Long getBaseCurrency(Long orgId) {
        // A non-empty orgId goes through the cached per-org lookup; otherwise the currency
        // numbered CNY is queried directly, without caching.
        if (!ObjectUtils.isEmpty(orgId)) {
            return getOrgBaseCurrency(orgId);
        }
        // 组织为空取默认币种 CNY
        return QueryServiceHelper.queryOne(ENTITY_CURRENCY, "id",
                new QFilter[]{new QFilter("number", "=", "CNY")}).getLong("id");
    }


    /**
     * 获取某组织的主位币
     */
    public static Long getOrgBaseCurrency(Long orgId) {
        // The key is the org id followed by -currency, e.g. 100-currency, and the cached value is
        // the currency id as text, parsed back with Long.valueOf.
        String key = String.format("%s-%s", orgId, "currency");
        Long baseCurrencyId = 0L;
        String currencyId = AppCacheServiceHelper.get(key);
        if (ObjectUtils.isEmpty(currencyId)) {
            if (!ObjectUtils.isEmpty(orgId)) {
                // Prefers the standardcurrency on the org's cas_cashmgtinit record and falls back
                // to CNY; either result is cached, so later calls skip both queries. With nothing
                // cached and an empty orgId, nothing is stored and 0 is returned.
                DynamicObject baseCurrency = getStandardCurrency(orgId);
                if (baseCurrency != null && !ObjectUtils.isEmpty(baseCurrency)) {
                    baseCurrencyId = baseCurrency.getLong("id");
                } else {
                    baseCurrencyId = QueryServiceHelper.queryOne(ENTITY_CURRENCY, "id",
                            new QFilter[]{new QFilter("number", "=", "CNY")}).getLong("id");
                }
                AppCacheServiceHelper.put(key, baseCurrencyId);
            }
        } else {
            baseCurrencyId = Long.valueOf(currencyId);
        }
        return baseCurrencyId;
    }

    /**
     * 汇率转换数据集
     *
     * @param dataSet       原始数据集
     * @param orgId         组织id
     * @param tranFieldName 要转换的字段名集合
     * @param queryDate     汇率时间点
     * @return transform exchange rate
     */
    public static DataSet tranDataSetRate(DataSet dataSet, Long orgId, Long baseCurrency
            , String currencyFieldName, Set<String> tranFieldName, Date queryDate) {
        DataSet exchangeRate = getExchangeRateDataSet(dataSet, orgId, baseCurrency, currencyFieldName, queryDate, false);
        // add rate column
        dataSet = dataSet.leftJoin(exchangeRate).on(currencyFieldName, currencyFieldName)
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{RATE}).finish();
        // A row with an empty currency matches no rate row in the join; its rate becomes 1.0
        dataSet = dataSet.updateField(RATE, "case when rate is null then 1.0 else rate end");
        // transform
        for (String field : tranFieldName) {
            // After the join adds the rate column, each listed field becomes field*rate; e.g. 100
            // with rate 6.5 becomes 650. The result keeps all original fields plus rate.
            dataSet = dataSet.updateField(field, field + "*" + RATE);
        }
        return dataSet;
    }

    /**
     * 获取数据集 【币种，汇率】
     *
     * @param dataSet           原始数据集
     * @param orgId             组织id
     * @param baseCurrency      转入基准币( 为空则取组织主位币)
     * @param currencyFieldName 币种字段名
     * @param queryDate         汇率查询时间点
     * @param isCurrencyDataSet 原始数据集是否就为币种数据集
     * @return 获取币种数据中的汇率数据集
     */
    public static DataSet getExchangeRateDataSet(DataSet dataSet, Long orgId, Long baseCurrency
            , String currencyFieldName, Date queryDate, boolean isCurrencyDataSet) {
        if (queryDate == null) {
            queryDate = DateUtils.getCurrentDate();
        }
        Long tarCurrencyId = baseCurrency;
        // An empty baseCurrency means the target is the org's base currency.
        if (ObjectUtils.isEmpty(tarCurrencyId)) {
            // 默认取组织主位币
            tarCurrencyId = getBaseCurrency(orgId);
        }
        Collection<Object[]> list = new ArrayList<>();
        // 防重复
        Set<Long> exchgRateCache = new HashSet<>(16);
        // 币种是重复值，可以使用查询后去重，也使用远程调用汇率
        Iterator<Row> iterator;
        // A dataSet that already is a currency list is iterated directly and therefore consumed
        // here; otherwise a grouped copy supplies the distinct currencies and leaves the caller's
        // dataSet for the later join.
        if (isCurrencyDataSet) {
            iterator = dataSet.iterator();
        } else {
            iterator = dataSet.copy().select(currencyFieldName).groupBy(new String[]{currencyFieldName}).finish().iterator();
        }
        while (iterator.hasNext()) {
            //获取转出币
            Row row = iterator.next();
            Long fromCurrencyId = row.getLong(currencyFieldName);
            // 防重复
            if (exchgRateCache.contains(fromCurrencyId)) {
                // Each currency must appear once in the result, or the left join would repeat data
                // rows.
                continue;
            }

            BigDecimal rate;
            // An empty source currency, one equal to the target, or a lookup that finds no rate
            // (as with no org, which has no rate table) all get rate 1, so such amounts pass
            // through unchanged.
            if (ObjectUtils.isEmpty(fromCurrencyId) || fromCurrencyId.equals(tarCurrencyId)) {
                // 防空与相同币种取值报错
                rate = BigDecimal.ONE;
            } else {
                rate = orgId == null ? null : getExchangeRateFromCache(fromCurrencyId, tarCurrencyId, orgId, queryDate);
                if (rate == null) {
                    rate = BigDecimal.ONE;
                }
            }
            exchgRateCache.add(fromCurrencyId);
            // Values go in the same order as the column names handed to createRow below.
            list.add(new Object[]{fromCurrencyId, DataType.convertValue(DataType.BigDecimalType, rate)});
        }
        // 将结果转化成 rowmeta
        DataSet exchangeRateDataSet = createRow(AmountTransHelper.class.getName(),
                new String[]{currencyFieldName, RATE},
                new DataType[]{DataType.LongType, DataType.BigDecimalType},
                list);
        return exchangeRateDataSet;
    }


    /**
     * 通过规则和规则元素参数构建规则元素使用的datasetX
     *
     * @param className  class className
     * @param itemNames  规则元素名称
     * @param types      数据类型
     * @param collection 集合
     */
    public static DataSet createRow(String className, String[] itemNames, DataType[] types, Collection<Object[]> collection) {
        // Each Object[] must list its values in the order of itemNames and match the given types.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(itemNames, types);
        CollectionInput inputs = new CollectionInput(rowMeta, collection);
        DataSet dataSet = Algo.create(className).createDataSet(new Input[]{inputs});
        return dataSet;
    }


    /**
     * 获取某组织的本位币
     */
    public static DynamicObject getStandardCurrency(long orgId) {
        // Returns null when the org has no cas_cashmgtinit record or the record has no
        // standardcurrency.
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        if (systemStatusCtrol != null && systemStatusCtrol.getDynamicObject(HEAD_STANDARDCURRENCY) != null) {
            return systemStatusCtrol.getDynamicObject(HEAD_STANDARDCURRENCY);
        } else {
            return null;
        }
    }

    /**
     * 获取某组织的现金管理期初初始化单据
     */
    public static DynamicObject getSystemStatusCtrol(long orgId) {
        QFilter[] filters = {new QFilter("org", "=", orgId)};
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY_CASHMGTINIT, filters);
    }

    /**
     * 从缓存中取汇率
     */
    public static BigDecimal getExchangeRateFromCache(long sourceCurrencyID, long targetCurrencyID, long orgId, Date bizDate) {
        // Without an exchange-rate table for the org, null is returned before the cache is
        // touched.
        Long exchangeTableID = getExchageTableId(orgId);
        if (null == exchangeTableID) {
            return null;
        }
        //缓存汇率key
        String key = "Rate-" + sourceCurrencyID + "-" + targetCurrencyID + "-" + orgId + "-" + bizDate;
        // The key joins source, target, org and the Date's string form, so each distinct date
        // value is cached separately.
        String rateStr = AppCacheServiceHelper.get(key);
        // A cached text of null counts as a miss, so a rate that was not found is fetched again on
        // the next call.
        if (!ObjectUtils.isEmpty(rateStr) && !rateStr.equals("null")) {
            return new BigDecimal(rateStr);
        }
        BigDecimal rate = getExchangeRate(sourceCurrencyID, targetCurrencyID, orgId, bizDate);
        // 对于null值的汇率也做记录, 提升效率
        AppCacheServiceHelper.put(key, SerializationUtils.toJsonString(rate), 6000);
        return rate;
    }


    public static Long getExchageTableId(Long orgId) {
        // Takes exchangeRateTableID from the org's base accounting info first; the exratetable
        // reference on cas_cashmgtinit is used only when that is empty, and null results when
        // neither exists.
        Map<String, Long> baseAccountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long exchangeTableId = null;
        if (!ObjectUtils.isEmpty(baseAccountingInfo)) {
            exchangeTableId = baseAccountingInfo.get("exchangeRateTableID");
        }
        if (ObjectUtils.isEmpty(exchangeTableId)) {
            DynamicObject standardExRateTable = getStandardExRateTable(orgId);
            if (standardExRateTable != null && !ObjectUtils.isEmpty(standardExRateTable)) {
                exchangeTableId = standardExRateTable.getLong("id");
            }
        }
        return exchangeTableId;
    }

    /**
     * 获取某组织的化本位币表头汇率表字段
     */
    public static DynamicObject getStandardExRateTable(long orgId) {
        DynamicObject systemStatusCtrol = getSystemStatusCtrol(orgId);
        if (systemStatusCtrol != null && systemStatusCtrol.getDynamicObject(HEAD_EXRATETABLE) != null) {
            return systemStatusCtrol.getDynamicObject(HEAD_EXRATETABLE);
        } else {
            return null;
        }
    }

    public static BigDecimal getExchangeRate(long sourceCurrencyID, long targetCurrencyID, long orgId, Date bizDate) {
        // The uncached path: the table is resolved again and BaseDataServiceHelper supplies the
        // rate for bizDate.
        Long exchangeTableID = getExchageTableId(orgId);
        if (null == exchangeTableID) {
            return null;
        }
        return BaseDataServiceHelper.getExchangeRate(exchangeTableID, sourceCurrencyID, targetCurrencyID, bizDate);
    }

    /**
     * 反汇率转换数据集
     * 使其成为原本位币
     *
     * @param dataSet       原始数据集
     * @param orgId         组织id
     * @param tranFieldName 要转换的字段名集合
     * @param queryDate     汇率时间点
     * @return transform exchange rate
     */
    public static DataSet reverseTranDataSetRate(DataSet dataSet, Long orgId, Long baseCurrency
            , String currencyFieldName, Set<String> tranFieldName, Date queryDate) {
        // Uses the same rate DataSet as tranDataSetRate, so the division undoes that
        // multiplication for the same org, target currency and date.
        DataSet exchangeRate = getExchangeRateDataSet(dataSet, orgId, baseCurrency, currencyFieldName, queryDate, false);
        // add rate column
        dataSet = dataSet.leftJoin(exchangeRate).on(currencyFieldName, currencyFieldName)
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{RATE}).finish();
        // 反转处理要先算汇率字段再字段反转
        dataSet = dataSet.updateField(RATE, "case when rate is null or rate<0 then 1.0 else rate end");
        // restore
        for (String field : tranFieldName) {
            // The rate has already been normalized: null, which an unmatched row gets from the
            // left join, or a negative value becomes 1.0, so those fields stay unchanged. Example:
            // 650 with rate 6.5 becomes 100.
            dataSet = dataSet.updateField(field, field + "/" + RATE);
        }
        return dataSet;
    }
}
