// Stand-in for the host platform: a failure while interpreting a script or formula; an arithmetic fault is its cause.
package kd.bos.kscript.runtime;

public class InterpreterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InterpreterException(String message, Throwable cause) {
        super(message, cause);
    }
}
