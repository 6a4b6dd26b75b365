/*
 * Carries the dimension list, the value maps for each row and a row count for a set of rows.
 * getAllDimNumbers returns each dimension's field number in list order as a new array. Dimensions
 * must be set before calling it, because it streams that list.
 */
package kd.fi.psa.business.base.budget.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AgentIBRelationShipDTO implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * Starts at 0 and changes only through setRowCount; nothing here derives it from
     * dimensionsValue.
     */
    int rowCount = 0;
    List<AgentIndexBudgetDTO> dimensions;
    List<Map<String, Object>> dimensionsValue;

    public String[] getAllDimNumbers() {
        String[] sourceDimNumberArr = this.getDimensions().stream()
                .map(AgentIndexBudgetDTO::getFieldNumber).collect(Collectors.toList())
                .toArray(new String[0]);
        //	所有维度字段编号
        String[] dimArr = new String[sourceDimNumberArr.length];
        System.arraycopy(sourceDimNumberArr, 0, dimArr, 0,sourceDimNumberArr.length) ;
        return dimArr;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }


    public List<AgentIndexBudgetDTO> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<AgentIndexBudgetDTO> dimensions) {
        this.dimensions = dimensions;
    }

    public List<Map<String, Object>> getDimensionsValue() {
        return dimensionsValue;
    }

    public void setDimensionsValue(List<Map<String, Object>> dimensionsValue) {
        this.dimensionsValue = dimensionsValue;
    }
}
