/*
 * Factory that maps an indicator type to the handler that serves it. It creates a new handler on
 * every call and passes the type in, so one handler class can serve several related types. Types
 * with no case here yield null, so callers must check the result.
 */
package kd.fi.psa.business.anls.strategy.report;

import kd.fi.psa.common.enums.AnlsCommonTypeEnum;

public class DataHandlerStrategy {
    /**
     * Converts the type value with AnlsCommonTypeEnum.getByValue, then delegates to the enum
     * overload.
     */
    public static IDataStrategy getStrategy(String type) {
        return getStrategy(AnlsCommonTypeEnum.getByValue(type));
    }

    /**
     * Fall-through cases group types that share a handler class; each handler is still constructed
     * with the exact type given. For example, TOTAL_PROFIT_2 and LABOR_PRODUCTIVITY both get a
     * FinanceHandler, each holding its own type.
     */
    public static IDataStrategy getStrategy(AnlsCommonTypeEnum anlsCommonTypeEnum) {
        switch (anlsCommonTypeEnum) {
            // Revenue and total profit share one handler class; CommonHandler also drops the
            // discrepancy column for these same two types.
            case OPERATING_REVENUE:
            case TOTAL_PROFIT:
                return new ProfitAndLossHandler(anlsCommonTypeEnum);
            case TOTAL_PROFIT_2:
            case DEBT:
            case ROE:
            case OPERATING_CASH_YIELD_RATE:
            case RD_INVESTMENT_INTENSITY:
            case LABOR_PRODUCTIVITY:
                return new FinanceHandler(anlsCommonTypeEnum);
            case RECEIVABLE_AGING_DISTRIBUTION:
            case PAYABLE_AGING_DISTRIBUTION:
                return new AccRecPayAgingAnlsModelHandler(anlsCommonTypeEnum);
            case PAYABLE_AMT_BASE:
            case RECEIVABLE_AMT_BASE:
                return new AccRecPayAmtBaseInfoAnlsModelHandler(anlsCommonTypeEnum);
            case PAYABLE_OVERDUE_RATERANK:
            case RECEIVABLE_OVERDUE_RATERANK:
                return new AccRecPayOverDueRankAnlsModelHandler(anlsCommonTypeEnum);
            case DEBT_LOAN:
                return new FinancingStructureAnlsHandler(anlsCommonTypeEnum);
            case DEBT_LOAN_SCALE:
                return new FinancingScaleAnlsHandler(anlsCommonTypeEnum);
            case DEBT_SUB_COMPANY_RANKING:
                return new SubContributionRankingHandler(anlsCommonTypeEnum);
            case DEBT_FINANCING_OVERDUE:
                return new FinancingScaleOverdueDistribution(anlsCommonTypeEnum);
            case OVERDUE_SUPPLIERS_RECEIVABLE:
            case OVERDUE_SUPPLIERS_PAYABLE:
                return new AccRecPayOverdueSupAnlsModelHandler(anlsCommonTypeEnum);
            case GUARANTEE_BY_RESIDUAL_TERM:
                return new GuaranteeByResidualTermDiagramDataHandler(anlsCommonTypeEnum);
            case GUARANTEE_CONTRACT_GUARANTEED:
                return new GuaranteeContractGuaranteedDiagramHandler(anlsCommonTypeEnum);
            case GUARANTEE_CONTRACT_AMOUNT:
                return new GuaranteeContractAmountDiagramHandler(anlsCommonTypeEnum);
            case FICTITIOUS_RISKTYPE:
                return new FictitiousTradeRiskTypeOverviewHandler(anlsCommonTypeEnum);
            case FICTITIOUS_RISKRANK:
                return new FictitiousTradeRiskRankHandler(anlsCommonTypeEnum);
            case FICTITIOUS_SUMINFO:
                return new FictitiousTradeSumInfoHandler(anlsCommonTypeEnum);
            case FICTITIOUS_DELIST:
                return new FictitiousTradeXJJYListHandler(anlsCommonTypeEnum);
            case FICTITIOUS_YWDJRANK:
                return new FictitiousTradeYWDJRankHandler(anlsCommonTypeEnum);
            case FICTITIOUS_JYDSRANK:
                return new FictitiousTradeJYDSRankHandler(anlsCommonTypeEnum);
        }
        // Reached for any type that has no case above.
        return null;
    }
}
