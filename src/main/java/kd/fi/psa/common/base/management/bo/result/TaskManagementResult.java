/*
 * Outcome of a task operation: a TaskResultCodeEnum code, the error message when it failed and the
 * executor's answer when it succeeded.
 */
package kd.fi.psa.common.base.management.bo.result;

public class TaskManagementResult {

    private String code;

    private String errorMessage;

    private Object data;

    private TaskManagementResult(String code, String errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public static TaskManagementResult of(String code, String errorMessage) {
        return new TaskManagementResult(code, errorMessage);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
