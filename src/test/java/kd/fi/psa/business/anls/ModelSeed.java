package kd.fi.psa.business.anls;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * The analysis models the report handlers read (by number), each over a test table, and their
 * rows, seeded once. The query date is 2024-06-30.
 *
 * trans_analysis (receivables): child A 100 due 2024-06-20 and 50 due 2023-12-13 from customer C1
 * and C2; child B 30 due 2023-05-27 and 20 due 2024-07-10 from customer C1.
 * debt_analysis: child A a bank loan of 400 due in 15 days at 5%, an inner loan of 100 from child
 * B due in 60 days (left out); child B a bond of 600 due in 400 days at 3%.
 * risktrade: child A two sham trades and a suspect one, child B a normal and a sham one.
 */
public final class ModelSeed {
    public static long customer1;
    public static long customer2;
    public static long system;

    private ModelSeed() {
    }

    public static synchronized void models() {
        if (system != 0) {
            return;
        }
        AnlsSeed.orgTree();
        system = AnlsSeed.save("psa_anasystemsetting", "number", "ANLS", "name", "anls");
        model("trans_analysis", "test_arap");
        model("debt_analysis", "test_debt");
        model("risktrade", "test_risk");
        customer1 = AnlsSeed.save("bd_customer", "number", "C1", "name", "Customer1");
        customer2 = AnlsSeed.save("bd_customer", "number", "C2", "name", "Customer2");
        receivable(AnlsSeed.childA, customer1, "2024-06-20", 100);
        receivable(AnlsSeed.childA, customer2, "2023-12-13", 50);
        receivable(AnlsSeed.childB, customer1, "2023-05-27", 30);
        receivable(AnlsSeed.childB, customer1, "2024-07-10", 20);
        Date start = Date.valueOf("2024-01-01");
        java.time.LocalDate today = java.time.LocalDate.now();
        AnlsSeed.save("psa_test_debt", "org", AnlsSeed.childA, "duedate", Date.valueOf(today.plusDays(15)), "startintdate", start,
                "creditortype", "bank", "creditor", "ICBC", "loantype", "loan", "notrepayamount", new BigDecimal("400"), "latestrate", new BigDecimal("5"));
        AnlsSeed.save("psa_test_debt", "org", AnlsSeed.childA, "duedate", Date.valueOf(today.plusDays(60)), "startintdate", start,
                "creditortype", "innerunit", "creditor", String.valueOf(AnlsSeed.childB), "loantype", "entrust", "notrepayamount", new BigDecimal("100"), "latestrate", new BigDecimal("4"));
        AnlsSeed.save("psa_test_debt", "org", AnlsSeed.childB, "duedate", Date.valueOf(today.plusDays(400)), "startintdate", start,
                "creditortype", "bank", "creditor", "BOC", "loantype", "bond", "notrepayamount", new BigDecimal("600"), "latestrate", new BigDecimal("3"));
        AnlsSeed.save("bos_entityobject", "id", "conm_purcontract", "number", "conm_purcontract", "name", "采购合同");
        AnlsSeed.save("bos_entityobject", "id", "ap_finapbill", "number", "ap_finapbill", "name", "财务应付单");
        AnlsSeed.save("bos_entityobject", "id", "bei_transdetail", "number", "bei_transdetail", "name", "交易明细");
        trade(AnlsSeed.childA, "sham_trade", "conm_purcontract", "开展任何形式的融资性贸易", "Partner1", 10);
        trade(AnlsSeed.childA, "sham_trade", "ap_finapbill", "开展任何形式的融资性贸易", "Partner1", 20);
        trade(AnlsSeed.childA, "suspect_trade", "bei_transdetail", "开展无商业实质的循环贸易", "Partner2", 5);
        trade(AnlsSeed.childB, "normal_trade", "conm_purcontract", "开展任何形式的融资性贸易", "Partner1", 7);
        trade(AnlsSeed.childB, "sham_trade", "bei_transdetail", "开展无商业实质的循环贸易", "Partner2", 8);
    }

    private static void model(String number, String table) {
        AnlsSeed.save("psa_analysismodel", "number", number, "name", number, "analysis_system", system, "tablenumber", table);
    }

    private static void receivable(long org, long customer, String due, int amount) {
        AnlsSeed.save("psa_test_arap", "org", org, "customer", customer, "duedate", Date.valueOf(due), "time", Date.valueOf("2024-06-01"),
                "bisitranstype", "ar", "current_period", new BigDecimal(amount));
    }

    private static void trade(long org, String result, String document, String type, String counterparty, int amount) {
        AnlsSeed.save("psa_test_risk", "org", org, "result", result, "mainobject", document, "typename", type,
                "counterparty", counterparty, "tradingamount", new BigDecimal(amount), "tradingtime", Date.valueOf("2024-05-01"));
    }
}
