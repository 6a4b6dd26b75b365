/*
 * Static lookups shared by the contract extractors. Administrative divisions and contract types
 * are mapped to their top-level ancestor in two passes: the first splits each long number and
 * keeps its first segment, the second resolves that segment to an id through a number-to-id map.
 * getCSData uses getPartIdMap to group counterparty ids by type, then builds one counterparty
 * analysis entry per customer or supplier. As a side effect it fills a caller-supplied map with
 * each row's own-side id. The other methods load leaf analysis periods and move a date to the
 * start or end of its day.
 */
package kd.fi.psa.business.contract.extract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ContractHelper {

    /**
     * 获取行政区划对应的省
     * （1000001）取首层省；（1000003）、（1000004）、（1000005）取预制的省数据
     *
     * @return Map<行政区划id, 省id>
     */
    public static Map<Long, Long> getProvince() {
        // Only divisions under these four country ids are read, so divisions of any other country
        // never appear in the result.
        QFilter qFilter = new QFilter("country", "in", new Long[] {1000001L, 1000003L, 1000004L, 1000005L});
        DataSet dataSet = QueryServiceHelper.queryDataSet("query_admindivision", "bd_admindivision",
            "id,number,longnumber,level,country", new QFilter[] {qFilter}, "");

        // numberIdMap holds number to id only for level-1 rows of the first country, while
        // idLevel1NumberMap holds every such row's id to its top-level number; resolving in a
        // second pass lets a child row arrive before its level-1 parent.
        Map<String, Long> numberIdMap = new HashMap<>(32);
        Map<Long, String> idLevel1NumberMap = new HashMap<>(32);
        Map<Long, Long> provinceMap = new HashMap<>(32);
        for (Row row : dataSet) {
            Long country = row.getLong("country");
            if (country.equals(1000001L)) {
                // A level-1 row stores its own number, so in the second pass it resolves to its
                // own id.
                if (row.getInteger("level") == 1) {
                    //1级省自身就是省
                    numberIdMap.put(row.getString("number"), row.getLong("id"));
                    idLevel1NumberMap.put(row.getLong("id"), row.getString("number"));
                } else {
                    //非1级取长编码首段对应的省
                    String[] numbers = row.getString("longnumber").split("\\.");
                    // For example, a longnumber "11.1101.110101" keeps "11", so the row later maps
                    // to the id of the level-1 row numbered "11"; if no level-1 row has that
                    // number, the row maps to null.
                    idLevel1NumberMap.put(row.getLong("id"), numbers[0]);
                }

            } else if (country.equals(1000003L)) {
                // Rows of the other three countries skip the number lookup and map straight to one
                // fixed id per country.
                provinceMap.put(row.getLong("id"), 1005772187937808385L);
            } else if (country.equals(1000004L)) {
                provinceMap.put(row.getLong("id"), 1005772187937808386L);
            } else if (country.equals(1000005L)) {
                provinceMap.put(row.getLong("id"), 1005772187937808384L);
            }
        }
        dataSet.close();

        // Each stored top-level number is resolved here; a number with no matching level-1 row
        // yields a null value rather than a missing key.
        for (Map.Entry<Long, String> entry : idLevel1NumberMap.entrySet()) {
            provinceMap.put(entry.getKey(), numberIdMap.get(entry.getValue()));
        }

        return provinceMap;
    }

    /**
     * Groups the ids of every party except the row's own side under that party's type string, so
     * each type can be queried once with an "in" filter. selfposition A, B or C names the own
     * side; its id goes into selfOrgMap under the row id when a map is given. Values are sets, so
     * an id repeated across rows is kept once.
     */
    private static Map<String, Set<Long>> getPartIdMap(DataSet ds, Map<Long, Long> selfOrgMap) {
        Map<String, Set<Long>> partIdMap = new HashMap<>(4);
        // A null or empty DataSet gives an empty map, so getCSData then returns no entries.
        if (ds == null || !ds.hasNext()) {
            return partIdMap;
        }
        // Iterates a copy so that ds itself is left for the caller to iterate.
        DataSet copyDs = ds.copy();
        for (Row row : copyDs) {

            if ("A".equals(row.getString("selfposition"))) {
                if (selfOrgMap != null) {
                    selfOrgMap.put(row.getLong("id"), row.getLong("parta"));
                }
                partIdMap.computeIfAbsent(row.getString("pbtype"), k -> new HashSet<>(16))
                    .add(row.getLong("partb"));
                partIdMap.computeIfAbsent(row.getString("pctype"), k -> new HashSet<>(16))
                    .add(row.getLong("partc"));
                partIdMap.computeIfAbsent(row.getString("pdtype"), k -> new HashSet<>(16))
                    .add(row.getLong("partd"));
            } else if ("B".equals(row.getString("selfposition"))) {

                if (selfOrgMap != null) {
                    selfOrgMap.put(row.getLong("id"), row.getLong("partb"));
                }
                partIdMap.computeIfAbsent(row.getString("patype"), k -> new HashSet<>(16))
                    .add(row.getLong("parta"));
                partIdMap.computeIfAbsent(row.getString("pctype"), k -> new HashSet<>(16))
                    .add(row.getLong("partc"));
                partIdMap.computeIfAbsent(row.getString("pdtype"), k -> new HashSet<>(16))
                    .add(row.getLong("partd"));
            } else if ("C".equals(row.getString("selfposition"))) {
                if (selfOrgMap != null) {
                    selfOrgMap.put(row.getLong("id"), row.getLong("partc"));
                }
                partIdMap.computeIfAbsent(row.getString("patype"), k -> new HashSet<>(16))
                    .add(row.getLong("parta"));
                partIdMap.computeIfAbsent(row.getString("pbtype"), k -> new HashSet<>(16))
                    .add(row.getLong("partb"));
                partIdMap.computeIfAbsent(row.getString("pdtype"), k -> new HashSet<>(16))
                    .add(row.getLong("partd"));
            } else {
                if (selfOrgMap != null) {
                    selfOrgMap.put(row.getLong("id"), row.getLong("partd"));
                }
                partIdMap.computeIfAbsent(row.getString("patype"), k -> new HashSet<>(16))
                    .add(row.getLong("parta"));
                partIdMap.computeIfAbsent(row.getString("pbtype"), k -> new HashSet<>(16))
                    .add(row.getLong("partb"));
                partIdMap.computeIfAbsent(row.getString("pctype"), k -> new HashSet<>(16))
                    .add(row.getLong("partc"));
            }

        }
        copyDs.close();
        return partIdMap;
    }

    /**
     * 查询合同各方相关信息
     *
     * @return 客商信息，<对方id, entry信息>
     */
    public static Map<Long, DynamicObject> getCSData(DataSet ds, Map<Long, Long> selfOrgMap) {

        // selfOrgMap is filled here as a side effect, before either query runs.
        Map<String, Set<Long>> partIdMap = getPartIdMap(ds, selfOrgMap);

        Map<Long, DynamicObject> csDatas = new HashMap<>(16);

        // One entity type serves entries built from both customers and suppliers.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("psa_counterpartanaly");

        // Only the "bd_customer" and "bd_supplier" groups are queried; ids grouped under any other
        // type get no entry.
        if (partIdMap.get("bd_customer") != null) {
            DataSet customerDs = QueryServiceHelper.queryDataSet("", "bd_customer",
                "id,masterid,enable,chkisinternalcompany,blockedshipment,invoicehold",
                new QFilter[] {new QFilter("id", "in", partIdMap.get("bd_customer"))}, "");
            for (Row row : customerDs) {
                DynamicObject entry = new DynamicObject(dt);
                // Entries are keyed by the raw id alone, so if a supplier has the same id as a
                // customer, the supplier entry written later replaces the customer one.
                csDatas.put(row.getLong("id"), entry);

                entry.set("customer", row.get("id"));
                entry.set("customermasterid", row.get("masterid"));

                // A disabled customer is black and never grey; an enabled one is grey when
                // shipment is blocked or invoicing held, e.g. enable true, blockedshipment false,
                // invoicehold true gives isblack false, isgrey true.
                Boolean enable = row.getBoolean("enable");
                entry.set("isblack", !enable);
                if (enable) {
                    entry.set("isgrey",
                        row.getBoolean("blockedshipment") || row.getBoolean("invoicehold"));
                } else {
                    entry.set("isgrey", false);
                }

                entry.set("isinternal", row.getBoolean("chkisinternalcompany"));

            }
            customerDs.close();
        }

        if (partIdMap.get("bd_supplier") != null) {
            DataSet supplierDs = QueryServiceHelper.queryDataSet("", "bd_supplier",
                "id,masterid,enable,chkisinternalcompany,purchasehold,payhold",
                new QFilter[] {new QFilter("id", "in", partIdMap.get("bd_supplier"))}, "");
            for (Row row : supplierDs) {
                DynamicObject entry = new DynamicObject(dt);
                csDatas.put(row.getLong("id"), entry);

                entry.set("supplier", row.get("id"));
                entry.set("suppliermasterid", row.get("masterid"));

                // Same black and grey rule as for customers, with purchase hold and pay hold as
                // the grey conditions.
                Boolean enable = row.getBoolean("enable");
                entry.set("isblack", !enable);
                if (enable) {
                    entry.set("isgrey",
                        row.getBoolean("purchasehold") || row.getBoolean("payhold"));
                } else {
                    entry.set("isgrey", false);
                }

                entry.set("isinternal", row.getBoolean("chkisinternalcompany"));
            }
            supplierDs.close();
        }
        return csDatas;
    }

    /**
     * 获取分析期间
     *
     */
    public static Map<Object, DynamicObject> getAnalysisPeriod(Map<Integer, Long> analysisPeriodMap) {
        // Only leaf periods that are not adjustment periods are loaded; the result is keyed by
        // period id.
        QFilter qFilter = new QFilter("isleaf", "=", true);
        qFilter.and("isadjust", "=", false);
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(
                "psa_analysisperiod",
            "id,year,month,ymonth,startdate,enddate", new QFilter[] {qFilter}, "");
        // When a map is given it is filled ymonth to id, e.g. a period with ymonth 202403 adds
        // 202403 to that id; a later period with the same ymonth overwrites the earlier one.
        if (analysisPeriodMap != null) {
            for (DynamicObject period : periods.values()) {
                analysisPeriodMap.put(period.getInt("ymonth"), period.getLong("id"));
            }
        }
        return periods;
    }

    /**
     * Maps every contract type id to the id of its top-level type, reading all mscon_type rows
     * without a filter.
     */
    public static Map<Long, Long> getLevel1ContType() {

        DataSet typeDs = QueryServiceHelper.queryDataSet("", "mscon_type",
            "id,number,longnumber", new QFilter[] {}, "");

        Map<String, Long> numberIdMap = new HashMap<>(32);
        Map<Long, String> idLevel1NumberMap = new HashMap<>(32);

        for (Row row : typeDs) {
            numberIdMap.put(row.getString("number"), row.getLong("id"));
            // Contract type long numbers use "$$" as separator, e.g. "01$$0102" keeps "01"; a
            // top-level type maps to its own id.
            String[] numbers = row.getString("longnumber").split("\\$\\$");
            idLevel1NumberMap.put(row.getLong("id"), numbers[0]);
        }
        typeDs.close();
        Map<Long, Long> contTypeMap = new HashMap<>(32);

        for (Map.Entry<Long, String> entry : idLevel1NumberMap.entrySet()) {
            contTypeMap.put(entry.getKey(), numberIdMap.get(entry.getValue()));
        }
        return contTypeMap;
    }

    /**
     * Formats the date as yyyy-MM-dd and reparses it with a fixed time in the default time zone;
     * null or empty input is returned as is. For example, 2024-03-15 14:20 with isStart false
     * becomes 2024-03-15 23:59:59.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (ObjectUtils.isEmpty(date)) {
            return date;
        }
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);

        String suffix = isStart ? " 00:00:00" : " 23:59:59";
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr + suffix);
        } catch (ParseException e) {
            // A parse failure is rethrown as a system-error KDException.
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

}
