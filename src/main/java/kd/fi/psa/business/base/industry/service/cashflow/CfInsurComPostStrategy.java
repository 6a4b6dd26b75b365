/*
 * Cash-flow statement of an insurance company: splits a crawled row into one row per item (see AbstractReportPostStrategy).
 */
package kd.fi.psa.business.base.industry.service.cashflow;

import kd.fi.psa.business.base.industry.CashFlowStrategyService;
import kd.fi.psa.business.base.industry.service.AbstractReportPostStrategy;
import kd.fi.psa.common.base.enums.ReportComTypeEnum;

public class CfInsurComPostStrategy extends AbstractReportPostStrategy implements CashFlowStrategyService {

    public CfInsurComPostStrategy() {
        super("现金流量表", ReportComTypeEnum.INSURANCE_COMPANIES);
    }
}
