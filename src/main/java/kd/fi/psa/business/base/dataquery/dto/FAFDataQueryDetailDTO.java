/*
 * Holds the request for a detail-level data query: the model, the summary or detail rows to trace,
 * a sub-execution log id, a showNumber flag and a data range.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.common.base.enums.DataRangeEnum;

public class FAFDataQueryDetailDTO {
    private long modelId;
    private List<Long> summaryIds;
    private long subExecLogId;
    private boolean showNumber;
    private String dataRange;
    private List<Long> detailIds;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public List<Long> getSummaryIds() {
        return summaryIds;
    }

    public void setSummaryIds(List<Long> summaryIds) {
        this.summaryIds = summaryIds;
    }

    public long getSubExecLogId() {
        return subExecLogId;
    }

    public void setSubExecLogId(long subExecLogId) {
        this.subExecLogId = subExecLogId;
    }

    public boolean isShowNumber() {
        return showNumber;
    }

    public void setShowNumber(boolean showNumber) {
        this.showNumber = showNumber;
    }

    public String getDataRange() {
        // A null or empty dataRange falls back to the code of DataRangeEnum.ALL, so callers never
        // see a blank range. The setter still stores whatever value is passed.
        if(StringUtils.isEmpty(dataRange)){
            return DataRangeEnum.ALL.getCode();
        }
        return dataRange;
    }

    public void setDataRange(String dataRange) {
        this.dataRange = dataRange;
    }

    public List<Long> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<Long> detailIds) {
        this.detailIds = detailIds;
    }
}
