// Stand-in for the host platform: the answer of a service call: success, code, message and data.
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private Boolean success;
    private String code;
    private String message;
    private T data;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "GenericServiceResult{success=" + success + ", code=" + code + ", message=" + message + ", data=" + data + '}';
    }
}
