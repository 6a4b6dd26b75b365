/*
 * One token of formula text: its type, its text and its span in the input (start and end are
 * character indexes, both inclusive).
 */
package kd.fi.psa.business.base.formula.parse;

public class Token {
    private final TokenType type;
    private final String value;
    private final int startPosition;
    private final int endPosition;

    public Token(TokenType type, String value, int startPosition, int endPosition) {
        this.type = type;
        this.value = value;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    @Override
    public String toString() {
        return type + " '" + value + "' at " + startPosition + "-" + endPosition;
    }
}
