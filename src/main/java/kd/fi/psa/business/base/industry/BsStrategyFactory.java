/*
 * Keeps one balance-sheet strategy per reporting company type in a static map that is filled when
 * the class loads, and returns them by type name. register only recognizes the four
 * ReportComTypeEnum names tested in it and silently ignores any other key. Because it uses
 * putIfAbsent, registering a name again keeps the first instance. Every caller gets the same
 * shared instance for a name.
 */
package kd.fi.psa.business.base.industry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.psa.business.base.industry.service.balancesheet.BsComBanksPostStrategy;
import kd.fi.psa.business.base.industry.service.balancesheet.BsGeneralPostStrategy;
import kd.fi.psa.business.base.industry.service.balancesheet.BsInsurComPostStrategy;
import kd.fi.psa.business.base.industry.service.balancesheet.BsSecComPostStrategy;
import kd.fi.psa.common.base.enums.ReportComTypeEnum;

public class BsStrategyFactory {
    private static final Map<String, BsStrategyService> strategies = new ConcurrentHashMap<>(8);

    static {
        register(ReportComTypeEnum.GENERAL_ENTERPRISES.getName());
        register(ReportComTypeEnum.SECURITIES_COMPANIES.getName());
        register(ReportComTypeEnum.COMMERCIAL_BANKS.getName());
        register(ReportComTypeEnum.INSURANCE_COMPANIES.getName());
    }

    public static void register(String key) {
        if (ReportComTypeEnum.GENERAL_ENTERPRISES.getName().equals(key)){
            strategies.putIfAbsent(key, new BsGeneralPostStrategy());
        }else if (ReportComTypeEnum.COMMERCIAL_BANKS.getName().equals(key)){
            strategies.putIfAbsent(key, new BsComBanksPostStrategy());
        }else if (ReportComTypeEnum.SECURITIES_COMPANIES.getName().equals(key)){
            strategies.putIfAbsent(key, new BsSecComPostStrategy());
        } else if (ReportComTypeEnum.INSURANCE_COMPANIES.getName().equals(key)) {
            strategies.putIfAbsent(key, new BsInsurComPostStrategy());
        }
    }

    /**
     * Returns null for a name that was never registered; a null name makes ConcurrentHashMap throw
     * NullPointerException.
     */
    public static BsStrategyService getStrategy(String name) {
        return strategies.get(name);
    }
}
