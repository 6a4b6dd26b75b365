/*
 * A crawl task for a company's financial statements.
 */
package kd.fi.psa.business.base.industry.entity;

public class DaasReportTask extends DaasTask {
    private static final long serialVersionUID = 1L;
}
