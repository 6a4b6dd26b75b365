/*
 * A crawl task for a company's industry indicators; it also names the industry and the company.
 */
package kd.fi.psa.business.base.industry.entity;

public class DaasIndTask extends DaasTask {
    private static final long serialVersionUID = 1L;

    private String industryNum;
    private String industryName;
    private String companyName;

    public String getIndustryNum() {
        return industryNum;
    }

    public void setIndustryNum(String industryNum) {
        this.industryNum = industryNum;
    }

    public String getIndustryName() {
        return industryName;
    }

    public void setIndustryName(String industryName) {
        this.industryName = industryName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
