/*
 * Raised when formula text cannot be lexed or parsed; carries the character span of the offending
 * token (start and end are indexes into the text, both inclusive).
 */
package kd.fi.psa.business.base.formula.exception;

public class SyntaxErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final int startPosition;
    private final int endPosition;

    public SyntaxErrorException(int startPosition, int endPosition, String message) {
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
