/*
 * Raised while a task operation runs, for a cause on the caller's side (no such task, no numbering
 * rule); the task processor reports it as a client error.
 */
package kd.fi.psa.common.base.management.exception;

public class TaskExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TaskExecuteException(String message) {
        super(message);
    }
}
