/*
 * Wraps a failure while the rows of a model data report are built.
 */
package kd.fi.psa.common.base.exception;

public class ReportDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReportDataException(Throwable cause) {
        super(cause);
    }
}
