/*
 * Raised when a task parameter, processor or executor cannot be created for an operation type.
 */
package kd.fi.psa.common.base.management.exception;

public class TaskInitException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TaskInitException(String message) {
        super(message);
    }
}
