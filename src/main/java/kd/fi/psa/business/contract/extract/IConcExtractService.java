package kd.fi.psa.business.contract.extract;

/**
 * 提取
 *
 */
public interface IConcExtractService {
    /**
     * 提取
     *
     */
    void extract(ConcExtractParam extractParam);
}
