/*
 * Seeds guarantee data once for the analysis tests, on top of AnlsSeed's org tree: currencies, a
 * USD-to-CNY rate, a finance guarantee type, then three contracts with their loans, uses, one
 * repayment and one change application. The static ids hand the records to the tests. contracts()
 * returns at once when cny is already set, and being synchronized makes a parallel caller wait
 * instead of seeding twice.
 */
package kd.fi.psa.business.anls;

import java.math.BigDecimal;
import java.sql.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Guarantee contracts of child A, seeded once: contract 1 guarantees child B by guarantee for a
 * CNY loan of 800 partly repaid (200) at 50%; contract 2 guarantees an outside company by
 * mortgage for a USD loan of 400 at 100%, changed to end on 2025-09-30; contract 3 expired on
 * 2024-03-31 with no use. One USD is 7 CNY.
 */
public final class GuaranteeSeed {
    /**
     * Ids of the seeded records; zero until contracts() has run, so tests call it before reading
     * them.
     */
    public static long cny;
    public static long usd;
    public static long contract1;
    public static long contract2;
    public static long contract3;

    private GuaranteeSeed() {
    }

    public static synchronized void contracts() {
        // cny is the first field this method sets, so a non-zero value means an earlier call has
        // already seeded.
        if (cny != 0) {
            return;
        }
        AnlsSeed.orgTree();
        cny = AnlsSeed.save("bd_currency", "number", "CNY", "name", "人民币");
        usd = AnlsSeed.save("bd_currency", "number", "USD", "name", "美元");
        long table = AnlsSeed.save("bd_exratetable", "number", "T", "name", "T");
        // The root org's accounting record ties base currency CNY to rate table T; the tree entry
        // gives 7 CNY per USD from 2020-01-01, so the 400 USD loan is 2800 CNY.
        AnlsSeed.save("bd_accountingorg", "org", AnlsSeed.root, "basecurrency", cny, "exratetable", table);
        AnlsSeed.save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7"),
                "effdate", Date.valueOf("2020-01-01"));
        long finance = AnlsSeed.save("gm_guaranteetype", "number", "F", "name", "融资担保", "finance", true);

        contract1 = contract("GC1", "ensure", cny, 1000, "2026-12-31", finance, AnlsSeed.childB, "OrgB", "bos_org");
        // Loan 1 draws 800 CNY; the repayment below points at it through its loans entry and
        // repays 200, leaving 600.
        long loan1 = AnlsSeed.save("cfm_loanbill", "billstatus", "C", "currency", cny, "drawamount", new BigDecimal("800"));
        DynamicObject repay = BusinessDataServiceHelper.newDynamicObject("cfm_repaymentbill");
        repay.set("billstatus", "C");
        repay.set("bizdate", Date.valueOf("2024-03-01"));
        DynamicObject repayRow = repay.getDynamicObjectCollection("loans").addNew();
        repayRow.set("e_loanbill", loan1);
        repayRow.set("e_repayamount", new BigDecimal("200"));
        // Built as a DynamicObject so the loans entry row can be added before the save.
        SaveServiceHelper.save(new DynamicObject[]{repay});
        // Child B's 800 CNY debt is covered at ratio 50, a guaranteed share of 400.
        use(contract1, "cfm_loanbill", loan1, cny, AnlsSeed.childB, 50, 800);

        // The guaranteed party is customer id 999, typed bd_customer instead of bos_org.
        contract2 = contract("GC2", "mortgage", usd, 500, "2025-03-31", finance, 999L, "Outside Co", "bd_customer");
        long loan2 = AnlsSeed.save("cfm_loanbill", "billstatus", "C", "currency", usd, "drawamount", new BigDecimal("400"));
        use(contract2, "cfm_loanbill", loan2, usd, 999L, 100, 400);
        // The change application for contract 2 sets amount 600 and end date 2025-09-30, in place
        // of the contract's 500 and 2025-03-31.
        AnlsSeed.save("gm_guaranteeapply", "billstatus", "C", "applytype", "change", "auditdate", Date.valueOf("2024-05-01"),
                "guacontract", contract2, "guarantee", finance, "guaranteeway", "mortgage", "amount", new BigDecimal("600"),
                "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf("2025-09-30"));

        // Contract 3 gets no use record.
        contract3 = contract("GC3", "ensure", cny, 300, "2024-03-31", finance, AnlsSeed.childB, "OrgB", "bos_org");
    }

    /**
     * Builds a contract whose one guarantor entry is child A and whose one guaranteed entry is the
     * given party. The amount fills amount, guaranteeamount and a_gamount; begin and business
     * dates are 2024-01-01.
     */
    private static long contract(String billno, String way, long currency, int amount, String enddate, long guarantee,
                                 long guaranteedOrg, String guaranteedText, String guaranteedType) {
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("gm_guaranteecontract");
        Object[] values = {"billno", billno, "billstatus", "C", "bizstatus", "normal", "guarantee", guarantee, "guaranteeway", way,
                "amount", new BigDecimal(amount), "guaranteeamount", new BigDecimal(amount), "currency", currency,
                "begindate", Date.valueOf("2024-01-01"), "enddate", Date.valueOf(enddate), "bizdate", Date.valueOf("2024-01-01")};
        // values holds name and value pairs, so i steps by two and the array length must stay
        // even.
        for (int i = 0; i < values.length; i += 2) {
            contract.set((String) values[i], values[i + 1]);
        }
        DynamicObject org = contract.getDynamicObjectCollection("entry_guaranteeorg").addNew();
        org.set("a_guaranteeorg", AnlsSeed.childA);
        org.set("a_guaranteeorgtext", "OrgA");
        org.set("a_guaranteetype", "bos_org");
        org.set("a_gamount", new BigDecimal(amount));
        DynamicObject guaranteed = contract.getDynamicObjectCollection("entry_guaranteedorg").addNew();
        guaranteed.set("b_guaranteedorg", guaranteedOrg);
        guaranteed.set("b_guaranteedorgtext", guaranteedText);
        guaranteed.set("b_reguaranteetype", guaranteedType);
        SaveServiceHelper.save(new DynamicObject[]{contract});
        return (Long) contract.getPkValue();
    }

    /**
     * One use record per call, with the debt balance set equal to the debt amount and a debt start
     * date of 2024-02-01.
     */
    private static void use(long contract, String billType, long billId, long currency, long debtOrg, int ratio, int amount) {
        AnlsSeed.save("gm_guaranteeuse", "billstatus", "C", "gcontract", contract, "gsrcbilltype", billType, "gsrcbillid", billId,
                "gdebtcurrency", currency, "gdebtorg", debtOrg, "gratio", new BigDecimal(ratio), "gdebtamount", new BigDecimal(amount),
                "gdebtbalance", new BigDecimal(amount), "gdebtstartdate", Date.valueOf("2024-02-01"));
    }
}
