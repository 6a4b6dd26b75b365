/*
 * Serializable query parameters for the consolidation data service; BCMCustomizedInput sends it as
 * JSON and quotes dataSourceNumber in its error messages.
 */
package kd.fi.psa.business.base.datasync.exec.input.bcm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BcmApiRequest implements Serializable {
    private static final long serialVersionUID = 2483288935764107990L;
    //模型编码
    private String modelNum;
    //固定维度：维度+维度值（只有一个值）
    private Map<String,String> fixDim;
    //高级过滤，维度+维度值（可以多个）
    private List<BcmApiFilter> filters;

    private String dataSourceNumber;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public Map<String, String> getFixDim() {
        return fixDim;
    }

    public void setFixDim(Map<String, String> fixDim) {
        this.fixDim = fixDim;
    }

    /**
     * Creates the list on first access, so callers can add filters without setting a list first.
     */
    public List<BcmApiFilter> getFilters() {
        if(filters == null){
            filters = new ArrayList<>();
        }
        return filters;
    }

    public void setFilters(List<BcmApiFilter> filters) {
        this.filters = filters;
    }

    /**
     * True only when fixDim has non-null values for Year, Period and Scenario; fixDim itself must
     * be set, or the first lookup throws.
     */
    public boolean valid(){
        // 判断是否有年
        if (fixDim.get("Year") == null) {
            return false;
        }
        // 判断是否有期间
        if (fixDim.get("Period") == null) {
            return false;
        }
        // 判断是否有方案
        if (fixDim.get("Scenario") == null) {
            return false;
        }
        return true;
    }

    public void setDataSourceNumber(String number) {
        dataSourceNumber = number;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }
}
