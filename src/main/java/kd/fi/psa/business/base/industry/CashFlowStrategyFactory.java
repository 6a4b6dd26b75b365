/*
 * Keeps one cash-flow strategy per reporting company type in a static map that is filled when the
 * class loads, and returns them by type name. Only the four ReportComTypeEnum names tested in
 * register get an entry, and any other key is ignored. putIfAbsent keeps the instance created
 * first, so every caller shares one strategy per name.
 */
package kd.fi.psa.business.base.industry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.psa.business.base.industry.service.cashflow.CfComBanksPostStrategy;
import kd.fi.psa.business.base.industry.service.cashflow.CfGeneralPostStrategy;
import kd.fi.psa.business.base.industry.service.cashflow.CfInsurComPostStrategy;
import kd.fi.psa.business.base.industry.service.cashflow.CfSecComPostStrategy;
import kd.fi.psa.common.base.enums.ReportComTypeEnum;

public class CashFlowStrategyFactory {
    private static final Map<String, CashFlowStrategyService> strategies = new ConcurrentHashMap<>(8);

    static {
        register(ReportComTypeEnum.GENERAL_ENTERPRISES.getName());
        register(ReportComTypeEnum.SECURITIES_COMPANIES.getName());
        register(ReportComTypeEnum.COMMERCIAL_BANKS.getName());
        register(ReportComTypeEnum.INSURANCE_COMPANIES.getName());
    }

    public static void register(String key) {
        if (ReportComTypeEnum.GENERAL_ENTERPRISES.getName().equals(key)) {
            strategies.putIfAbsent(key, new CfGeneralPostStrategy());
        } else if (ReportComTypeEnum.COMMERCIAL_BANKS.getName().equals(key)) {
            strategies.putIfAbsent(key, new CfComBanksPostStrategy());
        } else if (ReportComTypeEnum.SECURITIES_COMPANIES.getName().equals(key)) {
            strategies.putIfAbsent(key, new CfSecComPostStrategy());
        } else if (ReportComTypeEnum.INSURANCE_COMPANIES.getName().equals(key)) {
            strategies.putIfAbsent(key, new CfInsurComPostStrategy());
        }
    }

    /**
     * Returns null for an unknown name; a null name makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public static CashFlowStrategyService getStrategy(String name) {
        return strategies.get(name);
    }
}
