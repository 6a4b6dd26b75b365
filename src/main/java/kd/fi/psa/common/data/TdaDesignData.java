/*
 * Chart data of a data service for the analysis pages: the column descriptions (dataindex, each
 * [key, caption, Qing field type, flag]), the rows, and the chart parameters.
 */
package kd.fi.psa.common.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TdaDesignData implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Object[]> rows;

    private List<Object[]> dataindex;

    private Map<String, Object> diagramParamMap;

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public List<Object[]> getDataindex() {
        return dataindex;
    }

    public void setDataindex(List<Object[]> dataindex) {
        this.dataindex = dataindex;
    }

    public Map<String, Object> getDiagramParamMap() {
        return diagramParamMap;
    }

    public void setDiagramParamMap(Map<String, Object> diagramParamMap) {
        this.diagramParamMap = diagramParamMap;
    }
}
