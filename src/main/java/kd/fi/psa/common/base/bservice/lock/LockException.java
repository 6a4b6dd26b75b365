/*
 * Raised when a model's distributed lock cannot be taken or is held by another operation; the
 * message says which one, for the user.
 */
package kd.fi.psa.common.base.bservice.lock;

public class LockException extends Exception {
    private static final long serialVersionUID = 1L;

    public LockException(String message) {
        super(message);
    }
}
