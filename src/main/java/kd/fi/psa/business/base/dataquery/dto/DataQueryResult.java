/*
 * The answer to a model data query. A success carries the id of the cached data set, the total
 * number of matching rows and the columns; a failure carries a code ("1" unless the caller gives
 * one) and a message.
 */
package kd.fi.psa.business.base.dataquery.dto;

import java.io.Serializable;
import java.util.List;

public class DataQueryResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String code;
    private String message;
    private String dataCacheId;
    private int total;
    private List<DataColumn> columns;

    public static DataQueryResult success() {
        DataQueryResult result = new DataQueryResult();
        result.success = true;
        result.code = "0";
        return result;
    }

    public static DataQueryResult fail(String message) {
        return fail("1", message);
    }

    public static DataQueryResult fail(String code, String message) {
        DataQueryResult result = new DataQueryResult();
        result.success = false;
        result.code = code;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDataCacheId() {
        return dataCacheId;
    }

    public void setDataCacheId(String dataCacheId) {
        this.dataCacheId = dataCacheId;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<DataColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<DataColumn> columns) {
        this.columns = columns;
    }
}
