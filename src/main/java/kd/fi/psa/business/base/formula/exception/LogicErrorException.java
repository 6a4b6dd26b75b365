/*
 * Raised when formula text parses but means nothing valid: an unknown function, a wrong argument
 * count, a non-integer offset, a cyclic composite index. Not related to SyntaxErrorException, so
 * both can be caught together.
 */
package kd.fi.psa.business.base.formula.exception;

public class LogicErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int startPosition;
    private final int endPosition;

    public LogicErrorException(int startPosition, int endPosition, String message) {
        super(message);
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }
}
