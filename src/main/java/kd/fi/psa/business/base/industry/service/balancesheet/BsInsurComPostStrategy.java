/*
 * Balance sheet of an insurance company: splits a crawled row into one row per item (see AbstractReportPostStrategy).
 */
package kd.fi.psa.business.base.industry.service.balancesheet;

import kd.fi.psa.business.base.industry.BsStrategyService;
import kd.fi.psa.business.base.industry.service.AbstractReportPostStrategy;
import kd.fi.psa.common.base.enums.ReportComTypeEnum;

public class BsInsurComPostStrategy extends AbstractReportPostStrategy implements BsStrategyService {

    public BsInsurComPostStrategy() {
        super("资产负债表", ReportComTypeEnum.INSURANCE_COMPANIES);
    }
}
