/*
 * Balance sheet of a commercial bank: splits a crawled row into one row per item (see AbstractReportPostStrategy).
 */
package kd.fi.psa.business.base.industry.service.balancesheet;

import kd.fi.psa.business.base.industry.BsStrategyService;
import kd.fi.psa.business.base.industry.service.AbstractReportPostStrategy;
import kd.fi.psa.common.base.enums.ReportComTypeEnum;

public class BsComBanksPostStrategy extends AbstractReportPostStrategy implements BsStrategyService {

    public BsComBanksPostStrategy() {
        super("资产负债表", ReportComTypeEnum.COMMERCIAL_BANKS);
    }
}
