/*
 * Tests the scheduled contract extraction task and the per-entity extract services it uses. Data
 * is seeded once for the class: analysis periods from two months back to next month, three
 * contracts of the shared org tree's two children, a performance plan dated last month, and a
 * dispute and a lawsuit tied to contracts through conl_contract rows. The first test runs
 * ConcDataExtractTask by its entity parameter and checks log rows and table counts, including that
 * a second run keeps the same counts. The other tests call one service from ConcExtractFactory
 * directly and check computed fields.
 */
package kd.fi.psa.business.contract.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.anls.AnlsSeed;

/**
 * The scheduled contract extraction, on three contracts of the two children of the shared
 * org tree (one signed and overdue, one signed with a dispute, one unsigned), a back-dated
 * performance plan and a case.
 */
class ConcDataExtractTaskTest {
    /**
     * Status id given to contracts A and B; contract C gets 1L instead, and the tests expect C to
     * count as unsigned.
     */
    static final long SIGNED = 1739036356614569984L;
    /**
     * Ids of the three seeded contracts and of last month's analysis period, set in seed and read
     * by the tests.
     */
    static long contractA;
    static long contractB;
    static long contractC;
    static long lastMonth;

    /**
     * Midnight today shifted by offset days; day(-40) is forty days ago at 00:00, and day(365) is
     * a year ahead.
     */
    static Date day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return calendar.getTime();
    }

    /** The given day of the month that is months away from this one. */
    static Date monthDay(int months, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day(0));
        // Moves to the 1st before adding months, so a start date on the 31st cannot spill into the
        // next month; day 0 then picks the month's last day, for example 28 or 29 for February.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, months);
        calendar.set(Calendar.DAY_OF_MONTH, day == 0 ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day);
        return calendar.getTime();
    }

    @BeforeAll
    static void seed() {
        AnlsSeed.orgTree();
        // One leaf period per month from two months ago to next month; number and ymonth use year
        // * 100 + month, so month 3 of year Y gives Y*100+3.
        for (int months = -2; months <= 1; months++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(monthDay(months, 1));
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            long id = AnlsSeed.save("psa_analysisperiod", "number", "C1." + (year * 100 + month), "name", "p", "year", year,
                    "month", month, "ymonth", year * 100 + month, "startdate", monthDay(months, 1), "enddate", monthDay(months, 0),
                    "isleaf", true);
            // Last month's period is kept because all contracts have biztime on the 5th of last
            // month, and contract A is expected to fall in it.
            if (months == -1) {
                lastMonth = id;
            }
        }
        long currency = AnlsSeed.save("bd_currency", "number", "CNY", "name", "CNY");
        long in = AnlsSeed.save("mscon_type", "number", "T1", "name", "in", "longnumber", "T1", "paydirect", "in");
        long out = AnlsSeed.save("mscon_type", "number", "T2", "name", "out", "longnumber", "T2", "paydirect", "out");
        // The customer is enabled and the supplier has enable "0"; contract B's counterparty is
        // that supplier, and the test expects blackcount 1 for B.
        long customer = AnlsSeed.save("bd_customer", "number", "C1", "name", "c", "masterid", 1L, "enable", "1");
        long supplier = AnlsSeed.save("bd_supplier", "number", "S1", "name", "s", "masterid", 2L, "enable", "0");
        // A: child A, incoming, 12000000, ended yesterday; B: child B, outgoing, 500, ends in a
        // year; C: child A, outgoing, 300, ended yesterday, with status 1L.
        contractA = contract(AnlsSeed.childA, SIGNED, in, currency, 12000000, day(-1), "bd_customer", customer);
        contractB = contract(AnlsSeed.childB, SIGNED, out, currency, 500, day(365), "bd_supplier", supplier);
        contractC = contract(AnlsSeed.childA, 1L, out, currency, 300, day(-1), "bd_customer", customer);

        // Plan for contract A with two payment entries due 40 days ago, one paid 40 of 100 and one
        // paid in full, and one delivery entry planned 3 days ago; the tests expect the partly
        // paid entry and the delivery to be overdue.
        DynamicObject plan = bill("mscon_performplanin", "org", AnlsSeed.childA, "biztime", monthDay(-1, 5), "conttype", in,
                "srcbillentity", "mscon_contract", "srcbillid", contractA, "auditdate", monthDay(-1, 1), "performstatus", "B");
        entry(plan, "performentry", "performdate", day(-40), "performamount", new BigDecimal(100), "paidamount", new BigDecimal(40),
                "performentrystatus", "A");
        entry(plan, "performentry", "performdate", day(-40), "performamount", new BigDecimal(100), "paidamount", new BigDecimal(100),
                "performentrystatus", "A");
        entry(plan, "objectentry", "objectplantime", day(-3), "objectentrystatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{plan});

        // Link rows tie the legal bills to contracts: the dispute to B through linkB and the
        // lawsuit to A through linkA, which the tests see as disputcount on B and casecount on A.
        long linkB = AnlsSeed.save("conl_contract", "number", "LB", "name", "LB", "srcbillid", contractB);
        long linkA = AnlsSeed.save("conl_contract", "number", "LA", "name", "LA", "srcbillid", contractA);
        DynamicObject dispute = bill("conl_disputeregistration", "org", AnlsSeed.childB, "registdate", monthDay(-1, 5),
                "currency", currency, "disputeamount", new BigDecimal(20), "relatecontract", linkB, "disputestatus", "C");
        entry(dispute, "otherparties", "fbasedataid", supplier);
        DynamicObject lawsuit = bill("conl_case", "org", AnlsSeed.childA, "billdate", monthDay(-1, 5), "currency", currency,
                "lawsuitamount", new BigDecimal(30), "relatecontract", linkA, "lawsuittype", "2", "casestatus", "F");
        entry(lawsuit, "plaintiff", "fbasedataid", customer);
        SaveServiceHelper.save(new DynamicObject[]{dispute, lawsuit});
    }

    static long contract(long org, long status, long type, long currency, long amount, Date end, String partType, long party) {
        DynamicObject contract = bill("mscon_contract", "org", org, "biztime", monthDay(-1, 5), "biztimeend", end,
                "contstatus", status, "conttype", type, "signallamount", new BigDecimal(amount), "settlecurrency", currency,
                "selfposition", "A", "patype", "bos_org", "parta", org, "pbtype", partType, "partb", party);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return (Long) contract.getPkValue();
    }

    /**
     * Builds an unsaved bill with a unique billno from the entity name and nanoTime, status C and
     * a modify time; the varargs are name/value pairs, so an odd count runs past the array and
     * throws.
     */
    static DynamicObject bill(String entity, Object... fieldValues) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entity);
        dy.set("billno", entity + "-" + System.nanoTime());
        dy.set("billstatus", "C");
        dy.set("modifytime", new Date());
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return dy;
    }

    /**
     * Adds one row to the named entry collection from name/value pairs; the caller still has to
     * save the bill.
     */
    static void entry(DynamicObject bill, String entry, Object... fieldValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
    }

    /**
     * The entity parameter is a JSON string with an id: the test expects five success logs for an
     * empty id and a single log naming the entity for mscon_contract.
     */
    static void runTask(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("entity", "{\"id\":\"" + id + "\"}");
        new ConcDataExtractTask().execute(RequestContext.get(), params);
    }

    static int count(String entity) {
        return QueryServiceHelper.query(entity, "id", new QFilter[0]).size();
    }

    static DynamicObject one(String entity, String fields, QFilter... filters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters);
        // Fails with the entity name and the rows found whenever the filters do not match exactly
        // one row.
        assertEquals(1, rows.size(), entity + " " + rows);
        return rows.get(0);
    }

    @Test
    void everyServiceFillsItsTablesAndARunReplacesTheRows() {
        // Counted before the run, so only the success logs this run adds are compared.
        int logs = count("psa_extractconclog");
        runTask("");
        assertEquals(5, QueryServiceHelper.query("psa_extractconclog", "id",
                new QFilter[]{new QFilter("status", "=", "success")}).size() - logs);
        assertEquals(3, count("psa_contractanaly"));
        assertEquals(3, count("psa_counterpartanaly"));
        assertEquals(2, count("psa_recpayanalysis"));
        assertEquals(1, count("psa_deliveroveranalysis"));
        assertEquals(2, count("psa_conldisputeanaly"));
        assertEquals(2, count("psa_conlcaseanaly"));
        int sums = count("psa_contractsumanaly");
        // Row counts from one full run; the second run must leave these counts unchanged, so a run
        // replaces its rows instead of adding to them.
        assertEquals(8, sums);

        runTask("");
        assertEquals(3, count("psa_contractanaly"));
        assertEquals(3, count("psa_counterpartanaly"));
        assertEquals(2, count("psa_recpayanalysis"));
        assertEquals(2, count("psa_conldisputeanaly"));
        assertEquals(sums, count("psa_contractsumanaly"));

        int before = count("psa_extractconclog");
        runTask("mscon_contract");
        // The newest log by taskbegindate, limited to one row.
        DynamicObjectCollection added = QueryServiceHelper.query("psa_extractconclog", "entity,status",
                new QFilter[0], "taskbegindate desc", 1);
        assertEquals(before + 1, count("psa_extractconclog"));
        assertEquals("mscon_contract", added.get(0).getString("entity"));

        // An entity with no service makes the task throw, with a message that names the entity.
        RuntimeException e = assertThrows(RuntimeException.class, () -> runTask("mscon_unknown"));
        assertEquals("“mscon_unknown”对应的服务实现未找到。", e.getMessage());
    }

    @Test
    void contractCountsFollowStatusDatesAndRelatedBills() {
        // Runs only the contract service with default parameters, then reads each contract's
        // analysis row by its id.
        ConcExtractFactory.getExtractService("mscon_contract").extract(new ConcExtractParam());
        String fields = "sfcount,overduecount,offdelaycount,majorcount,backdatingcount,disputcount,casecount,blackcount,riskcount,riskamount,performstatus,analysisperiod";
        DynamicObject a = one("psa_contractanaly", fields, new QFilter("id", "=", contractA));
        assertEquals(1, a.getInt("overduecount"));
        assertEquals(1, a.getInt("offdelaycount"));
        assertEquals(1, a.getInt("majorcount"));
        assertEquals(1, a.getInt("backdatingcount"));
        assertEquals(1, a.getInt("casecount"));
        assertEquals("B", a.getString("performstatus"));
        // Contract A lands in last month's period, matching its biztime on the 5th of last month.
        assertEquals(lastMonth, a.getLong("analysisperiod"));
        // compareTo ignores scale, so 12000000 and 12000000.00 compare equal; A's risk amount
        // equals its signed amount.
        assertEquals(0, new BigDecimal(12000000).compareTo(a.getBigDecimal("riskamount")));
        DynamicObject b = one("psa_contractanaly", fields, new QFilter("id", "=", contractB));
        assertEquals(0, b.getInt("overduecount"));
        assertEquals(1, b.getInt("disputcount"));
        assertEquals(1, b.getInt("blackcount"));
        assertEquals(1, b.getInt("riskcount"));
        // unsigned: past its end it is a default, not an overdue contract, and no risk
        DynamicObject c = one("psa_contractanaly", fields, new QFilter("id", "=", contractC));
        assertEquals(0, c.getInt("sfcount"));
        assertEquals(0, c.getInt("overduecount"));
        assertEquals(1, c.getInt("offdelaycount"));
        assertEquals(0, c.getInt("riskcount"));
    }

    @Test
    void planEntriesAreOverdueByCalendarDayUntilPaid() {
        // Rows ordered by paidamount: row 0 is the entry paid 40, row 1 the one paid 100.
        ConcExtractFactory.getExtractService("mscon_performplanin").extract(new ConcExtractParam());
        DynamicObjectCollection rows = QueryServiceHelper.query("psa_recpayanalysis",
                "isoverdue,overduedays,overduedur,paidamount,sourcebilltype", new QFilter[0], "paidamount");
        assertTrue(rows.get(0).getBoolean("isoverdue"));
        // Due 40 days ago, counted by calendar day, gives 40 overdue days and band "2"; the
        // delivery 3 days late below gets band "1".
        assertEquals(40, rows.get(0).getInt("overduedays"));
        assertEquals("2", rows.get(0).getString("overduedur"));
        assertEquals("mscon_performplanin", rows.get(0).getString("sourcebilltype"));
        assertFalse(rows.get(1).getBoolean("isoverdue"));
        DynamicObject delivery = one("psa_deliveroveranalysis", "isdeliveryoverdue,deliveroverduedays,deliveroverduedur");
        assertTrue(delivery.getBoolean("isdeliveryoverdue"));
        assertEquals(3, delivery.getInt("deliveroverduedays"));
        assertEquals("1", delivery.getString("deliveroverduedur"));
    }

    @Test
    void sumsRollUpToTheParentAndMergeDirections() {
        ConcExtractFactory.getExtractService("mscon_contract").extract(new ConcExtractParam());
        QFilter root = new QFilter("org", "=", AnlsSeed.root);
        // Root-level sums: type 1 rows are split by paydirect, and type 2 rows merge both
        // directions.
        DynamicObject in = one("psa_contractsumanaly", "count,sfcount,signallamount", root.copy().and("type", "=", "1").and("paydirect", "=", "in"));
        assertEquals(1, in.getInt("count"));
        DynamicObject out = one("psa_contractsumanaly", "count,sfcount,signallamount", root.copy().and("type", "=", "1").and("paydirect", "=", "out"));
        assertEquals(2, out.getInt("count"));
        assertEquals(1, out.getInt("sfcount"));
        // 500 from B plus 300 from C; only B adds to sfcount.
        assertEquals(0, new BigDecimal(800).compareTo(out.getBigDecimal("signallamount")));
        DynamicObject all = one("psa_contractsumanaly", "count,riskcount", root.copy().and("type", "=", "2"));
        // All three contracts count; the risk count of 2 comes from A and B, since C has none.
        assertEquals(3, all.getInt("count"));
        assertEquals(2, all.getInt("riskcount"));
        // Child A alone holds contracts A and C.
        DynamicObject childA = one("psa_contractsumanaly", "count", new QFilter("org", "=", AnlsSeed.childA).and("type", "=", "2"));
        assertEquals(2, childA.getInt("count"));
    }
}
