/*
 * Carries a request into a processor's pre-execution step, which may cancel it with a result code
 * and message instead of letting the executor run.
 */
package kd.fi.psa.common.base.management.bo.param;

public class BeforeWrapperParam<P> {

    /**
     * Final, so a pre-execution step can cancel the call but cannot swap in a different request.
     */
    private final P param;

    private boolean cancel;

    /**
     * The code and message are kept apart from the cancel flag, so setting cancel back to false
     * leaves them as they were.
     */
    private String errorCode;

    private String cancelMessage;

    private BeforeWrapperParam(P param, boolean cancel, String errorCode, String cancelMessage) {
        this.param = param;
        this.cancel = cancel;
        this.errorCode = errorCode;
        this.cancelMessage = cancelMessage;
    }

    /**
     * Gives the wrapper its initial cancel state; the setters below let a later step change the
     * flag, code and message on the same object.
     */
    public static <P> BeforeWrapperParam<P> of(P param, boolean cancel, String errorCode, String cancelMessage) {
        return new BeforeWrapperParam<>(param, cancel, errorCode, cancelMessage);
    }

    public P getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
