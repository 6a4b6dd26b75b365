/*
 * Same extraction as the incoming plans, but reading outgoing plans instead.
 */
package kd.fi.psa.business.contract.extract;

/**
 * 销项计划收付款提取
 *
 */
public class PerformOutExtractServiceImpl extends PerformInExtractServiceImpl {

    /**
     * 从哪个单据提取
     */
    @Override
    protected String getExtractEntityName() {
        return "mscon_performplanout";
    }

}
