/*
 * Outcome of checking a request: valid, or the message that tells what is wrong.
 */
package kd.fi.psa.common.base.management.bo.result;

public class ParamCheckResult {

    private final boolean valid;

    private final String errorMessage;

    private ParamCheckResult(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }

    public static ParamCheckResult of(boolean valid, String errorMessage) {
        return new ParamCheckResult(valid, errorMessage);
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
