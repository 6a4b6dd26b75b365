/*
 * Builds, once per test JVM, the reference data shared by the data-sync tests. It also offers
 * helpers that save models, register entity objects and write detail or summary rows straight to a
 * model's tables. The orgs, periods and accounts are saved first through IndexSeed. The dimensions
 * point at them through the fixed period type and account table, so the filters of those
 * dimensions match the seeded rows. model() saves an analysis model and then lets
 * ModelBusinessDynamic create its tables, and table() derives those table names again.
 */
package kd.fi.psa.business.base.datasync;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.fas.IndexSeed;

/**
 * Seed data of the data-sync tests: two orgs, three months of one period type, two accounts of one
 * account table (1001 of profit-and-loss type 0), org/period/account dimensions and amount/qty
 * measures; models get their tables through the model designer.
 */
final class SyncSeed {
    /**
     * Used both as the group of the period and account dimensions and as periodtype and
     * accounttable on the seeded rows, so the two agree.
     */
    static final long PERIOD_TYPE = 7L;
    static final long ACCOUNT_TABLE = 77L;
    /**
     * Numbers each model, so that model numbers (SM1, SM2 and so on) and table numbers (sync1,
     * sync2 and so on) never repeat within one JVM.
     */
    private static final AtomicInteger MODELS = new AtomicInteger();
    private static SyncSeed seed;

    final long org1;
    final long org2;
    final long p0;
    final long p1;
    final long p2;
    final long acct1001;
    final long acct6001;
    final DynamicObject orgDim;
    final DynamicObject periodDim;
    final DynamicObject accountDim;
    final DynamicObject amount;
    final DynamicObject qty;

    private SyncSeed() {
        org1 = id(IndexSeed.save("bos_org", "number", "O1", "name", "O1"));
        org2 = id(IndexSeed.save("bos_org", "number", "O2", "name", "O2"));
        p0 = period(2023, 12);
        p1 = period(2024, 1);
        p2 = period(2024, 2);
        acct1001 = account("1001", "0");
        acct6001 = account("6001", "1");
        orgDim = IndexSeed.dimension("org", "1", "bos_org");
        periodDim = IndexSeed.dimension("period", "5", "bd_period", "group", PERIOD_TYPE);
        accountDim = IndexSeed.dimension("account", "1", "bd_accountview", "group", ACCOUNT_TABLE);
        amount = IndexSeed.save("psa_measure", "number", "amount", "name", "amount", "measuretype", "1");
        qty = IndexSeed.save("psa_measure", "number", "qty", "name", "qty", "measuretype", "1");
    }

    /**
     * Synchronized and lazy, so only one seed is ever created even when callers race.
     */
    static synchronized SyncSeed get() {
        if (seed == null) {
            seed = new SyncSeed();
        }
        return seed;
    }

    static long id(DynamicObject dy) {
        return (Long) dy.getPkValue();
    }

    /**
     * The month is 1-based, so it is shifted to Calendar's 0-based month.
     */
    static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /**
     * The end date is the first of the next month minus one day. For (2024, 1) it is Jan 31, and
     * for (2024, 2) it is Feb 29. Numbers are not zero-padded, as in "2024-1".
     */
    private static long period(int year, int month) {
        GregorianCalendar end = new GregorianCalendar(year, month - 1, 1);
        end.add(GregorianCalendar.MONTH, 1);
        end.add(GregorianCalendar.DAY_OF_MONTH, -1);
        return id(IndexSeed.save("bd_period", "number", year + "-" + month, "name", year + "-" + month, "periodyear", year,
                "periodnumber", month, "periodtype", PERIOD_TYPE, "isadjustperiod", false,
                "begindate", date(year, month, 1), "enddate", end.getTime()));
    }

    private static long account(String number, String pltype) {
        return id(IndexSeed.save("bd_accountview", "number", number, "name", number, "accounttable", ACCOUNT_TABLE,
                "pltype", pltype, "startdate", date(2000, 1, 1), "enddate", date(2099, 12, 31)));
    }

    /** A model on org, period and account with the measures, its tables created. */
    DynamicObject model(String classname, DynamicObject... measures) {
        return model(classname, new DynamicObject[]{orgDim, periodDim, accountDim}, measures);
    }

    /** A model on the dimensions (org, period, account first, as far as given) with the measures. */
    static DynamicObject model(String classname, DynamicObject[] dimensions, DynamicObject... measures) {
        int n = MODELS.incrementAndGet();
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", "SM" + n);
        model.set("name", "SM" + n);
        model.set("databasetype", "0");
        model.set("version", "1");
        model.set("classname", classname);
        for (int i = 0; i < dimensions.length; i++) {
            addDimension(model, dimensions[i], i < 3 ? String.valueOf(i) : null);
        }
        for (DynamicObject measure : measures) {
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure", measure);
        }
        // The model is saved before the designer runs and saved again after createTable(), so the
        // table number set on it is stored. The reloaded copy is what table() reads from.
        SaveServiceHelper.save(new DynamicObject[]{model});
        ModelBusinessDynamic designer = ModelBusinessDynamic.create(model);
        designer.setTableNumber("sync" + n);
        designer.setTableName("sync" + n);
        designer.createTable();
        SaveServiceHelper.save(new DynamicObject[]{model});
        return BusinessDataServiceHelper.loadSingle(model.getPkValue(), "psa_analysismodel");
    }

    private static void addDimension(DynamicObject model, DynamicObject dimension, String necessity) {
        DynamicObject row = model.getDynamicObjectCollection("dimension_entry").addNew();
        row.set("dimension", dimension);
        row.set("necessity_dim", necessity);
    }

    /** Registers an entity (bos_entityobject) that a data source names. */
    static void entityObject(String number) {
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", number);
        entity.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{entity});
    }

    /**
     * Adds "t_" to the model's table number, for example t_sync3. The detail table is this name
     * plus "_d".
     */
    static String table(DynamicObject model) {
        return "t_" + ModelBusinessDynamic.create(model).getTableNumber();
    }

    /** A detail row not yet summed. */
    static void detail(DynamicObject model, long id, long org, long period, long account, String amount) {
        DB.update(DBRoute.of("fi"), "insert into " + table(model) + "_d (fid, forg, fperiod, faccount, famount, fcollectstatus, fsummaryid) values (?, ?, ?, ?, ?, 0, 0)",
                new Object[]{id, org, period, account, new BigDecimal(amount)});
    }

    /** A summary row. */
    static void summary(DynamicObject model, long id, long org, long period, long account, String amount) {
        // Written with fcollectstatus 1, the status of a summed row.
        DB.update(DBRoute.of("fi"), "insert into " + table(model) + " (fid, forg, fperiod, faccount, famount, fcollectstatus) values (?, ?, ?, ?, ?, 1)",
                new Object[]{id, org, period, account, new BigDecimal(amount)});
    }
}
